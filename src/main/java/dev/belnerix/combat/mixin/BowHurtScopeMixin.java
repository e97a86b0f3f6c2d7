/*
 * Brackets each LivingEntity.hurt call with two calls: BowCombatEvents.beginDamage at the head,
 * which also receives the incoming amount, and endDamage at return. This way bow logic can see
 * what happens while the hit is applied.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.BowCombatEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class BowHurtScopeMixin {
    @Inject(method = "hurt", at = @At("HEAD"))
    private void imaginationkiller$beginBowHurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        BowCombatEvents.beginDamage((LivingEntity) (Object) this, source, amount);
    }

    /**
     * Fires at every return in hurt, early ones included. If hurt throws, endDamage is not called
     * for the begin above.
     */
    @Inject(method = "hurt", at = @At("RETURN"))
    private void imaginationkiller$endBowHurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        BowCombatEvents.endDamage((LivingEntity) (Object) this, source);
    }
}
