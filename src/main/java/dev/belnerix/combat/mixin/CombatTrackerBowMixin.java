/*
 * Passes each damage entry recorded on a living entity's CombatTracker to five combat systems. It
 * hooks the head of recordDamage, so every system sees the amount before the tracker stores it.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.BowCombatEvents;
import dev.belnerix.combat.SwordWaveCombat;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.crown.CrownCombat;
import dev.belnerix.heracles.HeraclesImpact;

import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CombatTracker.class)
public abstract class CombatTrackerBowMixin {

    /**
     * This is the LivingEntity held by this tracker, and every listener below receives it as the
     * damaged entity.
     */
    @Shadow @Final private LivingEntity f_19277_;

    @Inject(method = "recordDamage", at = @At("HEAD"))
    private void imaginationkiller$confirmBowCombat(DamageSource source, float amount, CallbackInfo callback) {
        // The fixed order is true-damage settlement, then Heracles, then Crown and bow
        // confirmation, then SwordWave's accepted-damage notice.
        TrueDamageSettlement.recordSettled(f_19277_, source, amount);
        HeraclesImpact.recordSettled(f_19277_, source, amount);
        CrownCombat.confirmed(f_19277_, source, amount);
        BowCombatEvents.confirmDamage(f_19277_, source, amount);
        SwordWaveCombat.healthDamageAccepted(f_19277_, source, amount);
    }
}
