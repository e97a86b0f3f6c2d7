/*
 * Static helpers that link a boss mob to its BossRuntime and decide whom it may fight. of()
 * reaches the runtime by casting, legal() filters candidate targets, presentation() reports
 * protected phases, and attacked() uses both of these before it records threat. target() and
 * idle() hand off to the runtime, and disengage() cancels the actions in progress for each boss
 * type.
 */
package dev.belnerix.bosscore;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.combat.GuardianStealth;
import dev.belnerix.fortress.FortressData;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.kyknoscombat.DivineConfig;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.talos.TalosCombat;
import dev.belnerix.talos.TalosEntity;
import dev.belnerix.twins.TwinsEncounter;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

public final class BossCore {
	/**
	 * The cast only works on mobs that implement BossAccess; any other PathfinderMob throws
	 * ClassCastException.
	 */
	public static BossRuntime of(PathfinderMob entity) {
		return ((BossAccess) entity).bossCore$runtime();
	}

	/**
	 * Checks run from general to specific: shared exclusions first, then per-boss exclusions, then
	 * the runtime's combat area, and each failure returns false.
	 */
	public static boolean legal(PathfinderMob boss, LivingEntity candidate) {
		if (candidate == null || candidate == boss || !candidate.m_6084_()
			|| candidate.m_213877_() || candidate.m_5833_()
			|| candidate.m_9236_() != boss.m_9236_() || !candidate.m_6097_()
			|| boss.m_7307_(candidate)
			|| candidate instanceof Player player && player.m_7500_()
			|| GuardianStealth.hidden(candidate)) {
			return false;
		}
		// A bull never targets another bull, and when arenaCenter is set it rejects candidates
		// whose m_82557_ value against it exceeds 28.0 * 28.0 (784).
		if (boss instanceof BronzeBull bull
			&& (candidate instanceof BronzeBull || bull.arenaCenter != null
			&& candidate.m_20182_().m_82557_(bull.arenaCenter) > 28.0 * 28.0)) {
			return false;
		}
		if (boss instanceof TalosEntity talos
			&& (candidate instanceof TalosEntity || !FortressData.allowed(talos, candidate))) {
			return false;
		}
		// Two Alo entities with the same non-null encounterId never target each other; a null
		// encounterId skips this rule.
		if (boss instanceof AloEntity alo
			&& candidate instanceof AloEntity other && alo.encounterId != null
			&& alo.encounterId.equals(other.encounterId)) {
			return false;
		}
		// Even a candidate that passes every check is refused outside the runtime's combat area.
		return of(boss).combatContains(candidate.m_20182_());
	}

	/**
	 * Non-null means the boss is in a protected or dying phase, and null means it can be fought
	 * normally. The first matching branch wins, so Coeus castProtected reports AWAKENING before
	 * openingProtected is ever looked at.
	 */
	public static BossState presentation(PathfinderMob boss) {
		if (!boss.m_6084_()) return BossState.DYING;
		if (boss instanceof CoeusEntity coeus && coeus.combat.castProtected())
			return BossState.AWAKENING;
		if (boss instanceof CoeusEntity coeus && coeus.combat.openingProtected())
			return coeus.combat.active() ? BossState.AWAKENING : BossState.DORMANT;
		// During the Kyknos opening, royal phase 0 or 1 maps to DORMANT and phase 2 or higher to
		// AWAKENING.
		if (boss instanceof KyknosFighter kyknos && kyknos.openingProtected())
			return kyknos.royal.phase() <= 1
				? BossState.DORMANT : BossState.AWAKENING;
		if (boss instanceof KyknosFighter kyknos
			&& (kyknos.rageProtected() || kyknos.phaseProtected()))
			return BossState.AWAKENING;
		if (boss instanceof OrionEntity orion && orion.finale.protectedNow())
			return BossState.AWAKENING;
		if (boss instanceof OrionEntity orion && orion.encounter.protectedNow())
			return orion.encounterPhase() == 1 ? BossState.DORMANT : BossState.AWAKENING;
		if (boss instanceof TalosEntity talos && talos.combat.protectedNow())
			return talos.combat.action == TalosCombat.Action.DORMANT
				? BossState.DORMANT : BossState.AWAKENING;
		if (boss instanceof AloEntity alo && alo.bronze.protectedNow())
			return alo.bronze.age() < 0 ? BossState.DORMANT : BossState.AWAKENING;
		return null;
	}

	/**
	 * Threat is recorded only when none of these guards fire, so hits taken during any protected
	 * presentation never register an attacker.
	 */
	public static void attacked(PathfinderMob boss, DamageSource source, float amount) {
		if (boss.m_9236_().f_46443_ || !boss.m_6084_() || amount <= 0
			|| DivineConfig.abnormal(amount, boss.m_21233_())
			|| source.m_276093_(DamageTypes.f_286979_) || presentation(boss) != null) {
			return;
		}
		// Only a living m_7639_() that legal() accepts gains threat, and the call passes 0.0
		// rather than the damage amount.
		if (source.m_7639_() instanceof LivingEntity attacker && legal(boss, attacker))
			of(boss).threat(attacker, 0.0D, "attack");
	}

	public static LivingEntity target(PathfinderMob boss) {
		return of(boss).select();
	}

	public static boolean idle(PathfinderMob boss) {
		return of(boss).idle();
	}

	/**
	 * Each boss type has its own cleanup; a boss that matches none of these branches does nothing
	 * here.
	 */
	public static void disengage(PathfinderMob boss) {
		if (boss instanceof HydraEntity hydra) hydra.combat.cancel();
		else if (boss instanceof KyknosFighter kyknos) {
			kyknos.actions.cancel(boss.m_9236_().m_46467_());
			kyknos.slash.clear();
			kyknos.mobility.reset("territory_return");
		} else if (boss instanceof OrionEntity orion) orion.combat.suspend();
		else if (boss instanceof AloEntity alo) {
			alo.combat.cancel();
			alo.halt();
			// The shared twins target is cleared only when it equals this boss's lastTarget, so a
			// different target chosen for the pair survives.
			if (alo.m_20194_() != null) {
				TwinsEncounter pair = alo.combat.encounter();
				if (pair.target != null && pair.target.equals(of(boss).lastTarget))
					pair.target = null;
			}
		}
	}

	private BossCore() {}
}
