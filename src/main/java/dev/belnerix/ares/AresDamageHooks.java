/*
 * Tracks each damage application on a per-thread stack of Hit records so that hooks called at
 * different stages of the game's damage pipeline share what happened to one hit. begin pushes a
 * Hit that snapshots health and absorption. capture, minimumDamage, completedEvents,
 * defensiveReplacement and beforeAbsorption record or adjust the hit, and afterDamage settles the
 * final amount from those notes. The health-request trio lets an authoritative hit hold a lower
 * health value. end pops the Hit and sends follow-up effects, so the calls must nest the way the
 * damage calls themselves do.
 */
package dev.belnerix.ares;

import dev.belnerix.ModItems;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.colchis.BattleSettlement;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.ExAfflictions;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.crown.CrownCombat;
import dev.belnerix.heracles.HeraclesCopperBurst;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.titan.TitanHebe;
import dev.belnerix.twins.FateContract;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public final class AresDamageHooks {
	/**
	 * A stack rather than a single slot, because damage can trigger nested damage on the same
	 * thread; the outer Hit becomes visible again once the inner end pops.
	 */
	private static final ThreadLocal<Deque<Hit>> HITS = ThreadLocal.withInitial(ArrayDeque::new);

	private AresDamageHooks() {
	}

	public static void begin(LivingEntity victim, DamageSource source) {
		// Client-side levels (f_46443_ set) never push, so every later lookup there returns null
		// and the hooks fall back to their defaults.
		if (!victim.m_9236_().f_46443_) HITS.get().push(new Hit(victim, source));
	}

	public static void clearScopes() {
		// Drops every open Hit on this thread at once, unlike end, which pops only a matching one.
		HITS.remove();
	}

	private static Hit hit(LivingEntity victim, DamageSource source) {
		Hit h = HITS.get().peek();
		// Matches by identity, and only against the top entry: a Hit buried under a nested one is
		// not found until the nested one is popped.
		return h != null && h.target == victim && h.source == source ? h : null;
	}

	public static void capture(LivingDamageEvent event) {
		Hit h = hit(event.getEntity(), event.getSource());
		if (h != null) h.event = event;
	}

	public static void minimumDamage(LivingEntity victim, DamageSource source, float amount) {
		Hit h = hit(victim, source);
		// Keeps the largest floor requested so far; callers can raise it but never lower it.
		if (h != null) h.minimumDamage = Math.max(h.minimumDamage, amount);
	}

	public static float completedEvents(LivingEntity victim, DamageSource source, float amount) {
		Hit h = hit(victim, source);
		if (h != null) {
			h.eventsCompleted = true;
			h.completedDamage = amount;
			// Sweep spear hits merge in the spear's own floor for this victim with max, the same
			// way minimumDamage does.
			if (source instanceof SpearDamageSource spear && spear.isSweep())
				h.minimumDamage = Math.max(h.minimumDamage, spear.minimumDamage(victim));
		}
		return amount;
	}

	public static float afterDamage(LivingEntity victim, DamageSource source, float amount) {
		// Hebe protection zeroes the hit before any other settlement, even when no Hit is open.
		if (victim instanceof Player player && TitanHebe.protectedNow(player)) return 0.0F;
		amount = TrueDamageSettlement.completeNative(victim, source, amount);
		Hit h = hit(victim, source);
		// With no matching Hit, only the health-floor limit applies.
		if (h == null) return ExProtectionRules.limitToHealthFloor(victim, amount);
		if (h.event != null && h.event.isCanceled()) return 0.0F;
		if (source instanceof FateContract.ContractSource contract) {
			// Marking the hit authoritative lets rememberHealthRequest accept a lower health later
			// on.
			h.authoritative = true;
			return ExProtectionRules.limitToHealthFloor(victim, contract.requested());
		}
		boolean trueShot = source instanceof ArtemisArrowDamageSource arrow && arrow.isTrueShot();
		h.authoritative = h.minimumDamage > 0.0F || trueShot || h.heelProtected
				|| ExProtectionRules.protectsNormalDamage(victim)
				|| source instanceof AresDamageSource ares && ares.absolute() > 0.0F;
		if (h.eventsCompleted && Float.isFinite(h.completedDamage)) {
			// Example: minimumDamage 6, completedDamage 10 and amount 2 give forced 6, so amount
			// becomes max(2, min(6, 10)) = 6. A true shot uses max(6, 10) = 10 instead. The forced
			// value never exceeds completedDamage.
			float forced = trueShot ? Math.max(h.minimumDamage, h.completedDamage) : h.minimumDamage;
			if (forced > 0.0F)
				amount = Math.max(amount, Math.min(forced, Math.max(0.0F, h.completedDamage)));
			// For EX-protected victims, amount is capped at what BattleSettlement and
			// ExProtectionRules allow for the completed damage. True shots and type f_286979_ skip
			// this cap.
			if (ExProtectionRules.protectsNormalDamage(victim) && !trueShot
					&& !source.m_276093_(DamageTypes.f_286979_)) {
				float ordinaryEx = BattleSettlement.finish(victim, source, Math.max(0.0F, h.completedDamage));
				float exCap = ExProtectionRules.cap(victim, source, ordinaryEx);
				amount = Math.min(amount, exCap);
			}
			if (h.heelProtected) {
				// Heel protection caps the hit at health minus 1 so that it alone cannot take
				// health below 1. With health 5 and completed damage 10, safe is 4.
				float safe = Math.min(Math.max(0.0F, h.completedDamage), Math.max(0.0F, victim.m_21223_() - 1.0F));
				amount = Math.min(amount, safe);
			}
		}
		// Absolute Ares damage that TrueDamageSettlement does not manage is raised to the bonus
		// floor, or only capped at health minus 1 when the heel is protected.
		if (source instanceof AresDamageSource ares && ares.absolute() > 0.0F
				&& !TrueDamageSettlement.managed(victim, source))
			amount = h.heelProtected
					? Math.min(amount, Math.max(0.0F, victim.m_21223_() - 1.0F))
					: Math.max(amount, BrazenTransactions.withBonusFloor(victim, source, ares.absolute()));
		// A block needs a finite, non-negative amount, plus either positive damage or absorption
		// already lost since begin. Non-divine gauntlets only block hits up to 80% of max health:
		// with max health 20, that is up to 16.
		if (victim instanceof ServerPlayer player && AresSystem.blocking(player)
				&& Float.isFinite(amount) && amount >= 0.0F
				&& (amount > 0.0F || h.absorption > victim.m_6103_())
				&& (AresSystem.held(player).divine() || amount <= player.m_21233_() * 0.8F)) {
			h.blocked = true;
			// Restores absorption to its value at begin, undoing whatever this hit had already
			// consumed.
			victim.m_7911_(h.absorption);
			AresSystem.block(player, amount);
			h.authoritative = true;
			return 0.0F;
		}
		// At forge level 2, with an Ares gauntlet in the main hand and full health, ratio is half
		// of max health over amount, capped at 1. With max health 20, amount 25 gives 0.4 and
		// amount 8 gives 1. Types f_286979_ and f_268724_ and uncapped copper bursts are excluded.
		if (victim instanceof ServerPlayer player && TitanForgeLevel.level(player.m_21205_()) == 2
				&& player.m_21205_().m_150930_(ModItems.ARES_GAUNTLET.get())
				&& player.m_21223_() >= player.m_21233_() && !source.m_276093_(DamageTypes.f_286979_)
				&& !source.m_276093_(DamageTypes.f_268724_) && !HeraclesCopperBurst.uncapped(source)) {
			double ratio = amount > 0.0F
					? Math.min(1.0, player.m_21233_() * 0.5 / amount) : 1.0;
			amount = TrueDamageSettlement.reduceOrdinary(player, source, amount, ratio);
		}
		amount = CrownCombat.finishEx(victim, source, amount);
		// The health floor is applied after finishEx and before CrownCombat.defense.
		return CrownCombat.defense(victim, source, ExProtectionRules.limitToHealthFloor(victim, amount));
	}

	/** Shatter applies before the game consumes absorption. */
	public static float beforeAbsorption(LivingEntity victim, DamageSource source, float amount) {
		// Only hits opened by begin are shattered; all other hits pass through unchanged.
		if (hit(victim, source) == null) return amount;
		return AresSystem.shatteredDamage(victim, source, amount);
	}

	public static void rememberHealthRequest(LivingEntity victim, float newHealth) {
		Hit h = HITS.get().peek();
		// Accepts only a finite health lower than the current one, and only for an authoritative,
		// uncanceled top Hit on this victim; the source is not checked here.
		if (h != null && h.target == victim && h.authoritative && Float.isFinite(newHealth)
				&& newHealth < victim.m_21223_() && (h.event == null || !h.event.isCanceled())) {
			h.healthRequested = true;
			h.requestedHealth = newHealth;
		}
	}

	public static float resolvedHealthRequest(LivingEntity victim, float newHealth) {
		Hit h = HITS.get().peek();
		// While a request is active, every health write on this victim is replaced by the
		// remembered value.
		return h != null && h.target == victim && h.healthRequested ? h.requestedHealth : newHealth;
	}

	public static void endHealthRequest(LivingEntity victim) {
		Hit h = HITS.get().peek();
		// Clearing the flag lets later health writes during the same hit pass through unchanged.
		if (h != null && h.target == victim) h.healthRequested = false;
	}

	public static void defensiveReplacement(LivingEntity victim, DamageSource source) {
		Hit h = hit(victim, source);
		// TrueDamageSettlement is told about the replacement even when no Hit matches.
		if (h != null) h.heelProtected = true;
		TrueDamageSettlement.defensiveReplacement(victim, source);
	}

	public static void end(LivingEntity victim, DamageSource source) {
		// Mirrors begin: the client side never pushed, so there is nothing to pop.
		if (victim.m_9236_().f_46443_) return;
		Deque<Hit> hits = HITS.get();
		Hit h = hit(victim, source);
		if (h == null) return;
		hits.pop();
		// Removing the ThreadLocal once it is empty frees the deque; the next begin recreates it
		// through withInitial.
		if (hits.isEmpty()) HITS.remove();
		// Contract hits and unmanaged absolute Ares hits restore entry absorption and skip every
		// follow-up effect below.
		if (source instanceof FateContract.ContractSource) {
			victim.m_7911_(h.absorption);
			return;
		}
		if (source instanceof AresDamageSource ares && ares.absolute() > 0.0F
				&& !TrueDamageSettlement.managed(victim, source)) {
			victim.m_7911_(h.absorption);
			return;
		}
		if (h.blocked || h.event != null && h.event.isCanceled()) return;
		// Sums the health and absorption lost since begin, each clamped at 0 so that healing never
		// offsets a loss. Health going from 20 to 14 and absorption from 4 to 0 gives 10.
		double received = Math.max(0.0F, h.health - victim.m_21223_())
				+ Math.max(0.0F, h.absorption - victim.m_6103_());
		if (received <= 0.0) return;
		if (BossDamagePolicy.verifiedEx(source) && source.m_7639_() instanceof Player attacker)
			ExAfflictions.afterDamage(victim, attacker);
		// The visual is confirmed for every Ares source, but the cue is only sent when the
		// attacker is a ServerPlayer still holding an AresGauntletItem in the main hand.
		if (source instanceof AresDamageSource ares) {
			var visual = AresSystem.confirmedVisual(victim, ares);
			if (ares.m_7639_() instanceof ServerPlayer player
					&& player.m_21205_().m_41720_() instanceof AresGauntletItem)
				AresNetwork.hit(player, victim, ares.divine(), visual.flags());
		}
	}

	/**
	 * Per-hit record: health and absorption are fixed at begin, and the remaining fields are
	 * filled in by the hooks as the damage call proceeds.
	 */
	private static final class Hit {
		final LivingEntity target;
		final DamageSource source;
		final float health;
		final float absorption;
		LivingDamageEvent event;
		boolean blocked;
		boolean heelProtected;
		float minimumDamage;
		float completedDamage;
		boolean eventsCompleted;
		boolean authoritative;
		boolean healthRequested;
		float requestedHealth;

		Hit(LivingEntity target, DamageSource source) {
			this.target = target;
			this.source = source;
			this.health = target.m_21223_();
			this.absorption = target.m_6103_();
		}
	}
}
