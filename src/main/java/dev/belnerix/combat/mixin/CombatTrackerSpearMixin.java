/*
 * Runs at the start of CombatTracker.recordDamage, before the tracker stores the entry. It passes
 * the tracker's shadowed f_19277_ entity, the damage source and the amount to the spear damage
 * confirmation and then to boss growth.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.SpearCombatEvents;
import dev.belnerix.forge.growth.ForgeBossGrowth;

import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports each damage entry recorded by the CombatTracker to the spear and boss growth handlers. */
@Mixin(CombatTracker.class)
public abstract class CombatTrackerSpearMixin {
    /**
     * Shadowed from CombatTracker so each injected call can name the entity whose damage is being
     * recorded.
     */
    @Shadow @Final private LivingEntity f_19277_;

    @Inject(method = "recordDamage", at = @At("HEAD"))
    private void imaginationkiller$confirmSpearDamage(
            net.minecraft.world.damagesource.DamageSource source,
            float amount,
            CallbackInfo callback) {
        // Both handlers get identical arguments, and the spear handler always runs first.
        SpearCombatEvents.confirmDamage(this.f_19277_, source, amount);
        ForgeBossGrowth.contributed(this.f_19277_, source, amount);
    }
}
