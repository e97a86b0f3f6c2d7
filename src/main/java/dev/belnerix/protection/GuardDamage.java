/*
 * Runs protected damage through two thread-local stages. hurt marks the target and source as the
 * active hit while the original logic runs, and settle exposes that hit as the final one while the
 * health write runs. limit then accepts one value per hit, caps the loss by player or boss rules,
 * and keeps health at or above ExProtectionRules.healthFloor. For entities where absolute holds,
 * hurt returns false and the write is skipped.
 */
package dev.belnerix.protection;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.coeus.CoeusDefense;
import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.coeus.CoeusGuarded;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.talos.TalosEntity;
import dev.belnerix.twins.TwinsDefense;

import java.util.function.BooleanSupplier;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Tracks the active hit on a protected entity and caps its final health write. */
public final class GuardDamage {
    private GuardDamage() {}

    /**
     * settled blocks a second settle of the hit, and used blocks a second limit or mayCommit.
     */
    private static final class Hit {
        final LivingEntity target;
        final DamageSource source;
        boolean settled;
        boolean used;

        Hit(LivingEntity target, DamageSource source) {
            this.target = target;
            this.source = source;
        }
    }

    private static final ThreadLocal<Hit> HIT = new ThreadLocal<>();
    private static final ThreadLocal<Hit> FINAL = new ThreadLocal<>();

    /**
     * Returns false without running original unless the guard$hurt hook passes and neither
     * SharedGuard.blockDamage nor absolute applies. The previous hit is restored afterwards, so
     * nested hurts unwind.
     */
    public static boolean hurt(LivingEntity target, DamageSource source,
            float amount, BooleanSupplier original) {
        if (!GuardAccess.hook(LivingEntity.class, "guard$hurt")) return false;
        if (SharedGuard.blockDamage(target, source, amount)
                || absolute(target)) return false;
        Hit old = HIT.get();
        HIT.set(new Hit(target, source));
        try {
            return original.getAsBoolean();
        } finally {
            if (old == null) HIT.remove();
            else HIT.set(old);
        }
    }

    /** Runs the final write for a protected entity only once, for its active hit. */
    public static void settle(LivingEntity target, DamageSource source,
            Runnable write) {
        // Unprotected targets are written directly. For protected ones the write is silently
        // dropped unless the final boundary passes and the active hit has this exact target and
        // source and is still unsettled.
        if (!SharedGuard.protects(target)) {
            write.run();
            return;
        }
        Hit hit = HIT.get();
        if (!GuardAccess.finalBoundary()
                || hit == null || hit.target != target || hit.source != source
                || hit.settled) return;
        if (absolute(target)) return;
        // settled is set before the write, so a write that re-enters settle for the same hit is
        // dropped.
        hit.settled = true;
        Hit old = FINAL.get();
        FINAL.set(hit);
        try {
            write.run();
        } finally {
            if (old == null) FINAL.remove();
            else FINAL.set(old);
        }
    }

    /**
     * Checks without consuming anything, and either a matching GuardBoundary write frame or a
     * settlement-writer caller suffices.
     */
    static boolean mayCommit(LivingEntity target, float value) {
        Hit hit = FINAL.get();
        return hit != null && hit.target == target && !hit.used
                && (GuardBoundary.writer(target, value)
                        || GuardAccess.settlementWriter());
    }

    /** Accepts one final value and returns the health to write, with the loss capped. */
    static float limit(LivingEntity target, float value) {
        // Any rejection, including a NaN or infinite value, returns the current health and so
        // leaves it unchanged.
        Hit hit = FINAL.get();
        if (hit == null || hit.target != target || hit.used || !Float.isFinite(value))
            return GuardLife.health(target);
        // The hit is consumed before capping, so it accepts one value even when absolute returns
        // early.
        hit.used = true;
        GuardBoundary.consumeWriter(target, value);

        float before = GuardLife.health(target);
        // A value above before gives zero loss, so gains are not applied here; before 20 and value
        // 25 returns 20 unless the floor is higher.
        float loss = Math.max(0.0F, before - value);
        float max = target.m_21233_();
        if (absolute(target)) return before;

        if (target instanceof Player) {
            loss = ExProtectionRules.cap(target, hit.source, loss);
        } else if (BossRegistry.isBoss(target)
                && !(target instanceof TalosEntity)
                && !BossDamagePolicy.verifiedEx(hit.source)
                && !BossDamagePolicy.uncappedPhase(target)) {
            // For example, a CoeusGuarded boss with max 500 loses at most 40 to a titan weapon and
            // 20 otherwise. A HydraEntity hit tagged f_268745_ is capped at 5% of max.
            float cap = target instanceof CoeusGuarded
                    ? max * (CoeusDefense.titanWeapon(hit.source) ? 0.08F : 0.04F)
                    : target instanceof AloEntity
                    ? TwinsDefense.hardLimit((AloEntity) target, hit.source)
                    : target instanceof HydraEntity
                            && hit.source.m_269533_(DamageTypeTags.f_268745_)
                    ? max * 0.05F
                    : BossDamagePolicy.hardLimit(hit.source, max);
            loss = Math.min(loss, cap);
        }
        // For example, with before 30, value 5 and cap 20, the loss of 20 gives 10, which is
        // raised to healthFloor if that is higher.
        return Math.max(ExProtectionRules.healthFloor(target), before - loss);
    }

    /**
     * Returns false on a null level, on a level with f_46443_ set, or when SharedGuard.admin
     * accepts. Otherwise it is true only while a listed boss type reports a protected phase.
     */
    public static boolean absolute(LivingEntity target) {
        if (target.m_9236_() == null
                || target.m_9236_().f_46443_
                || SharedGuard.admin(target)) return false;
        return target instanceof KyknosFighter fighter && fighter.presentationProtected()
                || target instanceof CoeusEntity coeus
                        && (coeus.combat.openingProtected() || coeus.combat.castProtected())
                || target instanceof OrionEntity orion
                        && (orion.encounter != null
                                && (orion.encounter.protectedNow()
                                        || orion.finale.protectedNow()))
                || target instanceof HydraEntity hydra && hydra.phaseActive()
                || target instanceof BronzeBull bull
                        && bull.protectedPhase();
    }
}
