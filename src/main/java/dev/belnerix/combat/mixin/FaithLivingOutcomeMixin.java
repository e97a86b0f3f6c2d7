/*
 * Reports damage, totem, fall and health events on any LivingEntity to the faith hooks. Hurt and
 * fall damage are each wrapped: the begin hook runs at the method's head and the end hook at its
 * return, so the hooks see both sides of the call. Totem use is reported only when the totem check
 * succeeded, and health changes only for server players.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.faith.FaithDamageHooks;
import dev.belnerix.faith.FaithTrials;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class FaithLivingOutcomeMixin {
    /**
     * Paired with faith$end, which gets the same entity and source when hurt returns.
     */
    @Inject(method = "hurt", at = @At("HEAD"))
    private void faith$begin(DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        FaithDamageHooks.begin((LivingEntity) (Object) this, source);
    }

    /**
     * A RETURN injection runs before each return in hurt, so end follows begin on every normal
     * exit, but not when hurt throws.
     */
    @Inject(method = "hurt", at = @At("RETURN"))
    private void faith$end(DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        FaithDamageHooks.end((LivingEntity) (Object) this, source);
    }

    @Inject(method = "checkTotemDeathProtection", at = @At("RETURN"))
    private void faith$totem(DamageSource source, CallbackInfoReturnable<Boolean> callback) {
        // getReturnValueZ reads the method's boolean result. Only true, meaning the totem saved
        // the entity, reaches usedTotem.
        if (callback.getReturnValueZ()) {
            FaithDamageHooks.usedTotem((LivingEntity) (Object) this);
        }
    }

    @Inject(method = "causeFallDamage", at = @At("HEAD"))
    private void faith$fallStart(
            float fallDistance,
            float damageMultiplier,
            DamageSource source,
            CallbackInfoReturnable<Boolean> callback) {
        // Passes the fall distance up front; endFall gets only the entity, so the hooks must keep
        // the distance between the two calls.
        FaithDamageHooks.beginFall((LivingEntity) (Object) this, fallDistance);
    }

    @Inject(method = "causeFallDamage", at = @At("RETURN"))
    private void faith$fallEnd(
            float fallDistance,
            float damageMultiplier,
            DamageSource source,
            CallbackInfoReturnable<Boolean> callback) {
        FaithDamageHooks.endFall((LivingEntity) (Object) this);
    }

    @Inject(method = "setHealth", at = @At("RETURN"))
    private void faith$health(float health, CallbackInfo callback) {
        // Non-player entities and client-side players are skipped, so trials only hear about
        // server player health.
        if ((LivingEntity) (Object) this instanceof ServerPlayer player) {
            FaithTrials.healthChanged(player);
        }
    }
}
