/*
 * Lets FleeceRegeneration take over the tick of one vanilla effect for server players, cancelling
 * MobEffect.applyEffectTick before it runs when handleVanillaPulse reports the tick handled.
 */
package dev.belnerix.fleece.mixin;

import dev.belnerix.fleece.FleeceRegeneration;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MobEffect.class)
public abstract class FleeceRegenerationMixin {
    // Skips the vanilla regeneration pulse when the fleece has handled it.
    @Inject(method = "applyEffectTick", at = @At("HEAD"), cancellable = true)
    private void fleece$highestSource(LivingEntity target, int amplifier, CallbackInfo ci) {
        // The identity check against MobEffects.f_19605_ leaves every other effect untouched, and
        // a false result lets the vanilla tick run.
        if ((Object) this == MobEffects.f_19605_ && target instanceof ServerPlayer p && FleeceRegeneration.handleVanillaPulse(p, amplifier))
            ci.cancel();
    }
    }
