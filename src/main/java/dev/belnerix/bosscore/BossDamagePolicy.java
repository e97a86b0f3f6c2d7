/*
 * Decides how much damage a boss actually takes. crownMagic applies per-boss immunities and
 * multipliers, then hands the rest to settle, which grants exemptions, applies Alo and Hydra
 * rules, and otherwise falls back to the soft cap. The soft cap lets damage up to a base fraction
 * of max HP through whole, counts any excess at 25%, and stops at a hard weapon fraction. Doubled
 * weapons double both fractions, and Heracles copper bursts skip the cap.
 */
package dev.belnerix.bosscore;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.coeus.CoeusCage;
import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.CombatEvents;
import dev.belnerix.combat.ImaginationDamageSource;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.heracles.HeraclesCopperBurst;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.hydra.HydraTuning;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.talos.TalosEntity;
import dev.belnerix.twins.TwinsDefense;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

public final class BossDamagePolicy {
	/**
	 * Uses the non-doubled fractions of 2% and 4%.
	 */
	public static float cap(float raw, float maxHp) {
		if (!Float.isFinite(raw) || !Float.isFinite(maxHp) || raw <= 0 || maxHp <= 0)
			return 0;
		return curve(raw, maxHp, false);
	}

	public static boolean doubledWeapon(DamageSource source) {
		return source instanceof AresDamageSource a && a.divine()
			|| source instanceof SpearDamageSource s && s.isAwakened()
			|| source instanceof ArtemisArrowDamageSource a && a.isAwakened();
	}

	/**
	 * Returns 4% of max HP, or 8% for doubled weapons, which matches the hard ceiling in curve;
	 * with maxHp 500 that is 20 or 40.
	 */
	public static float hardLimit(DamageSource source, float maxHp) {
		if (HeraclesCopperBurst.uncapped(source)) return Float.MAX_VALUE;
		return maxHp * (doubledWeapon(source) ? 0.08F : 0.04F);
	}

	public static float curve(float raw, float maxHp, boolean doubledWeapon) {
		return curve(raw, maxHp, doubledWeapon ? 0.04F : 0.02F,
			doubledWeapon ? 0.08F : 0.04F);
	}

	/**
	 * Worked example with maxHp 500, base 0.02 and weapon 0.04: baseCap is 10, raw 30 gives 10 +
	 * 20 * 0.25 = 15, and raw 100 gives 32.5, which is clamped to 20.
	 */
	public static float curve(float raw, float maxHp, float base, float weapon) {
		if (!Float.isFinite(raw) || !Float.isFinite(maxHp) || raw <= 0 || maxHp <= 0)
			return 0;
		float baseCap = maxHp * base;
		return raw <= baseCap ? raw :
			Math.min(maxHp * weapon, baseCap + (raw - baseCap) * 0.25F);
	}

	public static float cap(DamageSource source, float raw, float maxHp) {
		// Uncapped sources return raw as given, without the validity checks that curve applies.
		if (HeraclesCopperBurst.uncapped(source)) return raw;
		return curve(raw, maxHp, doubledWeapon(source));
	}

	public static boolean verifiedEx(DamageSource source) {
		// All three conditions must hold: the type, verifiedWeapon(), and the IMAGINATION_CUT tag.
		return source instanceof ImaginationDamageSource ex
			&& ex.verifiedWeapon() && source.m_276093_(CombatEvents.IMAGINATION_CUT);
	}

	public static boolean uncappedPhase(LivingEntity target) {
		return target instanceof AloEntity alo && !TwinsDefense.capped(alo);
	}

	/**
	 * Branch order matters: invalid input gives 0, exempt hits pass whole, Alo uses
	 * TwinsDefense.cap, and only other targets reach the Hydra rule or the generic cap.
	 */
	public static float settle(LivingEntity target, DamageSource source, float incoming) {
		if (!Float.isFinite(incoming) || incoming <= 0) return 0;
		if (verifiedEx(source) || uncappedPhase(target)) return incoming;
		if (target instanceof AloEntity alo)
			return TwinsDefense.cap(alo, source, incoming);
		// Tagged hits on a Hydra are doubled but limited to 5% of max HP; with maxHp 400 and
		// incoming 15 the result is min(20, 30) = 20.
		if (target instanceof HydraEntity && source.m_269533_(DamageTypeTags.f_268745_))
			return Math.min(target.m_21233_() * 0.05F, incoming * 2.0F);
		return cap(source, incoming, target.m_21233_());
	}

	/**
	 * A return of 0 means full immunity. Non-bosses and non-positive amounts pass through
	 * unchanged, and Coeus, bull and dragon hits are scaled before settle.
	 */
	public static float crownMagic(LivingEntity target, DamageSource source,
		float incoming) {
		if (incoming <= 0 || !BossRegistry.isBoss(target)) return incoming;
		boolean projectile = source.m_7640_() instanceof Projectile;
		if (target instanceof CoeusEntity coeus) {
			if (coeus.combat.openingProtected() || coeus.defense.remaining() > 0
				|| coeus.combat.cageProtected()) return 0;
			incoming *= coeus.combat.damageMultiplier();
		}
		if (target instanceof CoeusCage cage && cage.coeusDefense().remaining() > 0)
			return 0;
		if (target instanceof TalosEntity talos) {
			if (talos.defense.remaining() > 0) return 0;
			// Talos returns here, skipping settle and its caps: 75% of the damage when weakened,
			// otherwise 15%.
			return incoming * (talos.weakened() ? 0.75F : 0.15F);
		}
		if (target instanceof BronzeBull bull) {
			if (bull.defense.remaining() > 0 || bull.protectedPhase()) return 0;
			incoming *= bull.defense.multiplier(source);
		}
		if (target instanceof ColchianDragon dragon) {
			if (dragon.m_9236_().m_46467_() < dragon.defense.immuneUntil) return 0;
			incoming *= dragon.defense.phaseMultiplier();
		}
		// The immunity chance comes from HydraTuning.confiscationChance using current and max
		// health, and the hit is negated when the random roll falls below it.
		if (target instanceof HydraEntity hydra
			&& (hydra.phaseActive() || hydra.defense.remaining() > 0
			|| hydra.m_217043_().m_188501_()
			< HydraTuning.confiscationChance(hydra.m_21223_(), hydra.m_21233_())))
			return 0;
		if (target instanceof OrionEntity orion) {
			if (orion.defense.remaining() > 0 || orion.combat.phaseProtected()
				|| orion.finale.protectedNow()) return 0;
			// Orion negates 60% of hits whose m_7640_() is not a Projectile.
			if (!projectile && orion.m_217043_().m_188501_() < 0.6F) return 0;
		}
		// Kyknos negates every projectile hit, as well as parried hits and hits before
		// defense.until().
		if (target instanceof KyknosFighter kyknos
			&& (kyknos.m_9236_().m_46467_() < kyknos.defense.until()
			|| kyknos.canParry(source) || projectile)) return 0;
		return settle(target, source, incoming);
	}

	private BossDamagePolicy() {}
}
