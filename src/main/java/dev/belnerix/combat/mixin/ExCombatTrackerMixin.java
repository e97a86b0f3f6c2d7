/*
 * Reports each recorded damage to the Ex settlement and damage rules at the return of
 * CombatTracker.recordDamage. That is after the tracker has stored the entry, unlike
 * CombatTrackerBowMixin's head hook on the same method.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.ExDamageRules;
import dev.belnerix.combat.ex.ExSettlement;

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
public abstract class ExCombatTrackerMixin {

    @Shadow @Final private LivingEntity f_19277_;

    @Inject(method = "recordDamage", at = @At("RETURN"))
    private void ex$acceptedDamage(DamageSource source, float amount, CallbackInfo ci) {
        // Settlement is notified first, then ExDamageRules receives the amount.
        ExSettlement.trackerRecorded(f_19277_, source);
        ExDamageRules.acceptedDamage(f_19277_, amount);
    }
}
