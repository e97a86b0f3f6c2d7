/*
 * Scales down health gains that reach LivingEntity.setHealth outside a heal() call, by the
 * fraction DragonCorrosion reports for the entity. Injections at the head and return of heal()
 * keep a per-entity depth counter, so setHealth calls made while heal() runs pass through
 * untouched. The counter is also zeroed at the head of each tick.
 */
package dev.belnerix.dragon.mixin;

import dev.belnerix.dragon.DragonCorrosion;
import dev.belnerix.heracles.HealingRequests;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class CorrosionHealingMixin {

    /**
     * Depth of heal() calls now running on this entity; any value above zero exempts setHealth
     * from the reduction.
     */
    @Unique private int dragon$healing;

    @Inject(method = "heal", at = @At("HEAD"))
    private void dragon$begin(float amount, CallbackInfo ci) {
        dragon$healing++;
    }

    @Inject(method = "heal", at = @At("RETURN"))
    private void dragon$end(float amount, CallbackInfo ci) {
        // Clamped so the counter never drops below zero, even if a reset at tick start ran between
        // a heal() head and its return.
        dragon$healing = Math.max(0, dragon$healing - 1);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void dragon$clear(CallbackInfo ci) {
        // Resetting every tick means a heal() that left without reaching its RETURN injection,
        // such as one that threw, cannot leave later setHealth calls exempt.
        dragon$healing = 0;
    }

    // Health raised directly through setHealth (outside heal()) is reduced by the corrosion fraction.
    @ModifyVariable(method = "setHealth", at = @At("HEAD"), argsOnly = true)
    private float dragon$forced(float requested) {
        LivingEntity self = (LivingEntity) (Object) this;
        // If any of these checks holds, the requested value passes through unchanged; among them
        // are a heal() in progress, protected recovery, guard loading and repairing.
        if (self.m_9236_().f_46443_ || dragon$healing > 0 || self.f_19797_ < 2 || !self.m_6084_() ||
                HealingRequests.protectedRecovery(self) ||
                SharedGuard.loading(self) || SharedGuard.state(self).repairing) {
            return requested;
        }
        float before = GuardLife.health(self);
        float missing = DragonCorrosion.fraction(self);
        // Only increases are scaled: with before 10, requested 20 and missing 0.25 the result is
        // 10 + 10 × 0.75 = 17.5, while a decrease or zero corrosion returns requested as is.
        return requested > before && missing > 0.0F ? before + (requested - before) * (1.0F - missing) : requested;
    }
}
