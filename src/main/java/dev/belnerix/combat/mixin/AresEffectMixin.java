/*
 * Routes mob effect changes on living entities through Ares. Both the normal and the forced add
 * paths first ask AresSystem.denied and drop the effect if it is denied. Otherwise
 * AresStrength.addition may take over, and a non-null answer replaces the vanilla outcome.
 * Successful removals, single or all, are reported to AresStrength.removed.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.ares.AresStrength;
import dev.belnerix.ares.AresSystem;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class AresEffectMixin {
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void ares$normalAdd(MobEffectInstance effect, Entity source, CallbackInfoReturnable<Boolean> ci) {
        LivingEntity servant = (LivingEntity) (Object) this;
        if (AresSystem.denied(servant, effect.m_19544_())) {
            ci.setReturnValue(false);
            return;
        }
        // The Boolean has three states. Null means AresStrength did not handle the effect, so
        // vanilla addEffect continues. True or false becomes the returned value.
        Boolean result = AresStrength.addition(servant, effect, source);
        if (result != null) ci.setReturnValue(result);
    }

    @Inject(method = "forceAddEffect", at = @At("HEAD"), cancellable = true)
    private void ares$forcedAdd(MobEffectInstance effect, Entity source, CallbackInfo ci) {
        LivingEntity servant = (LivingEntity) (Object) this;
        if (AresSystem.denied(servant, effect.m_19544_())) {
            ci.cancel();
            return;
        }
        // The extra true marks the forced path. forceAddEffect returns nothing, so any non-null
        // answer simply cancels it.
        if (AresStrength.addition(servant, effect, source, true) != null) ci.cancel();
    }

    @Inject(method = "removeEffect", at = @At("RETURN"))
    private void ares$removed(MobEffect effect, CallbackInfoReturnable<Boolean> ci) {
        // Only a true return, meaning an effect was actually removed, is reported.
        if (ci.getReturnValueZ()) AresStrength.removed((LivingEntity) (Object) this, effect);
    }

    @Inject(method = "removeAllEffects", at = @At("RETURN"))
    private void ares$allRemoved(CallbackInfoReturnable<Boolean> ci) {
        // Clearing all effects is reported as the removal of MobEffects.f_19600_ only, not of each
        // cleared effect.
        if (ci.getReturnValueZ()) AresStrength.removed((LivingEntity) (Object) this, MobEffects.f_19600_);
    }
}
