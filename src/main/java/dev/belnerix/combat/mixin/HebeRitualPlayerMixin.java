/*
 * Keeps a ServerPlayer in an active ritual from losing health or dying. setHealth is cancelled
 * when the new value is not finite or is below m_21223_(), and die is cancelled outright. Equal or
 * higher finite values still go through, so healing still works.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.hebe.HebeRitual;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class HebeRitualPlayerMixin {
    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void hebe$health(float health, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer p
            && HebeRitual.active(p)
            && (!Float.isFinite(health) || health < p.m_21223_())) ci.cancel();
    }

    @Inject(method = "die", at = @At("HEAD"), cancellable = true)
    private void hebe$death(DamageSource source, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer p && HebeRitual.active(p)) ci.cancel();
    }
}
