/*
 * Changes how a living entity takes damage so that entities with an active custom defense are
 * settled by their own code instead of the vanilla health write. In hurt, the first 10.0 literal
 * becomes infinite for such entities. In actuallyHurt, the health write goes through GuardBoundary
 * and GuardDamage into guard$settle, the second absorption write goes through
 * TrueDamageSettlement, and combat-tracker recording is skipped. The same seven type-and-defense
 * checks appear in the cooldown, settlement and recording steps, so they must stay in step for a
 * type to be handled the same way in each.
 */
package dev.belnerix.kyknoscombat.mixin;

import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.coeus.CoeusGuarded;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.faith.FaithSweepTracker;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardDamage;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.talos.TalosEntity;

import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = LivingEntity.class, remap = false)
public abstract class SettlementMixin {
    /**
     * Both permits are issued once, when the class loads, and both are keyed to LivingEntity. The
     * settlement permit wraps every settlement in GuardBoundary.run, and the writer permit is
     * passed to GuardBoundary.write in the fallback branch of guard$settle.
     */
    @Unique private static final Object guard$writerPermit = GuardBoundary.issue(LivingEntity.class, "guard$write");
    @Unique private static final Object guard$settlementPermit = GuardBoundary.issue(LivingEntity.class, "guard$settle");

    /**
     * While any listed defense is active, this returns positive infinity, so a finite value
     * compared against it, such as 12 > 10, becomes 12 > Infinity and is false; otherwise the
     * literal stays 10. require = 1 makes mixin application fail if no such literal is found.
     */
    @ModifyConstant(method = {"hurt", "m_6469_"},
            constant = @Constant(floatValue = 10.0F, ordinal = 0), require = 1)
    private float kyknos$ownCooldown(float original) {
        return (Object) this instanceof KyknosFighter k && k.defense.active()
                || (Object) this instanceof OrionEntity o && o.defense.active()
                || (Object) this instanceof HydraEntity h && h.defense.active()
                || (Object) this instanceof TalosEntity t && t.defense.active()
                || (Object) this instanceof BronzeBull b && b.defense.active()
                || (Object) this instanceof ColchianDragon dr && dr.defense.active()
                || this instanceof CoeusGuarded c && c.coeusDefense().active() ? Float.POSITIVE_INFINITY : original;
    }

    // Exactly one redirect of the group matches, depending on SRG or development names.
    @Redirect(
            method = {"actuallyHurt", "m_6475_"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;m_21153_(F)V"),
            require = 0)
    @Group(name = "healthCommit", min = 1, max = 1)
    private void guard$settleSrg(LivingEntity entity, float value,
            DamageSource source, float amount) {
        // value is the health that actuallyHurt computed, and source and amount are captured from
        // actuallyHurt's own arguments. Health changes only inside the nested callbacks:
        // GuardBoundary.run, then GuardDamage.settle, then guard$settle.
        GuardBoundary.run(guard$settlementPermit, entity,
                () -> GuardDamage.settle(entity, source, () -> guard$settle(entity, value, source)));
    }

    @Redirect(
            method = {"actuallyHurt", "m_6475_"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"),
            require = 0)
    @Group(name = "healthCommit", min = 1, max = 1)
    private void guard$settleDev(LivingEntity entity, float value,
            DamageSource source, float amount) {
        GuardBoundary.run(guard$settlementPermit, entity,
                () -> GuardDamage.settle(entity, source, () -> guard$settle(entity, value, source)));
    }

    /**
     * The proposed health goes to the first listed type whose defense is active, checked in the
     * same order as the cooldown and recording code. Otherwise it is written through SharedGuard.
     * FaithSweepTracker is told about the source before and after either path.
     */
    private static void guard$settle(LivingEntity entity, float value, DamageSource source) {
        FaithSweepTracker.beforeHealthApplied(entity, source);
        if (entity instanceof KyknosFighter k && k.defense.active()) {
            k.commitIncomingHealth(value);
        } else if (entity instanceof OrionEntity o && o.defense.active()) {
            o.commitIncomingHealth(value);
        } else if (entity instanceof HydraEntity h && h.defense.active()) {
            h.defense.commit(value);
        } else if (entity instanceof TalosEntity t && t.defense.active()) {
            t.defense.commit(value);
        } else if (entity instanceof BronzeBull b && b.defense.active()) {
            b.defense.commit(value);
        } else if (entity instanceof ColchianDragon dr && dr.defense.active()) {
            dr.defense.commit(value);
        } else if (entity instanceof CoeusGuarded c && c.coeusDefense().active()) {
            c.coeusDefense().commit(value);
        } else {
            // Health is read before and after the shared write so the ledger receives both values,
            // for example 20 before and whatever health reads after a proposed 14.
            float before = GuardLife.health(entity);
            GuardBoundary.write(guard$writerPermit, entity, value,
                    () -> SharedGuard.commit(entity, value));
            dev.belnerix.relics.BossMaterialLedger.committed(entity, source, before, GuardLife.health(entity));
        }
        FaithSweepTracker.afterHealthApplied(entity, source);
    }

    // The absorption write after the health commit leaves absorption alone for a split true-damage frame.
    @ModifyArg(method = {"actuallyHurt", "m_6475_"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;m_7911_(F)V", ordinal = 1))
    private float kyknos$secondAbsorption(float proposed) {
        // ordinal = 1 targets the second absorption setter call in actuallyHurt. The value
        // actually written is TrueDamageSettlement's result for this entity and the proposed
        // amount.
        return TrueDamageSettlement.secondAbsorption((LivingEntity) (Object) this, proposed);
    }

    // Damage is only recorded in the combat tracker when no custom defense is active.
    @Redirect(
            method = {"actuallyHurt", "m_6475_"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/damagesource/CombatTracker;m_289194_(Lnet/minecraft/world/damagesource/DamageSource;F)V"),
            require = 0)
    @Group(name = "damageRecord", min = 1, max = 1)
    private void kyknos$recordSrg(CombatTracker tracker, DamageSource source, float amount) {
        record(tracker, source, amount);
    }

    @Redirect(
            method = {"actuallyHurt", "m_6475_"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/damagesource/CombatTracker;recordDamage(Lnet/minecraft/world/damagesource/DamageSource;F)V"),
            require = 0)
    @Group(name = "damageRecord", min = 1, max = 1)
    private void kyknos$recordDev(CombatTracker tracker, DamageSource source, float amount) {
        record(tracker, source, amount);
    }

    /**
     * Both recording redirects converge here. Each clause is true for an entity of another type,
     * so a plain entity passes all seven and is recorded as usual.
     */
    private void record(CombatTracker tracker, DamageSource source, float amount) {
        if ((!((Object) this instanceof KyknosFighter k) || !k.defense.active())
                && (!((Object) this instanceof OrionEntity o) || !o.defense.active())
                && (!((Object) this instanceof HydraEntity h) || !h.defense.active())
                && (!((Object) this instanceof TalosEntity t) || !t.defense.active())
                && (!((Object) this instanceof BronzeBull b) || !b.defense.active())
                && (!((Object) this instanceof ColchianDragon dr) || !dr.defense.active())
                && (!(this instanceof CoeusGuarded c) || !c.coeusDefense().active())) {
            tracker.m_289194_(source, amount);
        }
    }
}
