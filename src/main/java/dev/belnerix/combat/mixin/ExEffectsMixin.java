/*
 * Gates mob effects on the server: addEffect and forceAddEffect are refused when EffectBoosting
 * denies the effect type or HebeSystem rejects it as short. Each effect-tick pass begins by
 * cleaning affliction immunity and reconciling artifact effects.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.ArtifactEffectPolicy;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ExEffectsMixin {

    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void olympia$reject(MobEffectInstance effect, Entity source,
                                CallbackInfoReturnable<Boolean> ci) {
        var target = (LivingEntity) (Object) this;
        if (!target.m_9236_().f_46443_
                && (dev.belnerix.combat.EffectBoosting.denies(
                        target, effect.m_19544_())
                    || dev.belnerix.hebe.HebeSystem.rejectsShortEffect(
                        target, effect))) {
            // Returning false reports the effect as not added and skips the rest of addEffect.
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "forceAddEffect", at = @At("HEAD"), cancellable = true)
    private void olympia$rejectForced(MobEffectInstance effect, Entity source, CallbackInfo ci) {
        var target = (LivingEntity) (Object) this;
        if (!target.m_9236_().f_46443_
                && (dev.belnerix.combat.EffectBoosting.denies(
                        target, effect.m_19544_())
                    || dev.belnerix.hebe.HebeSystem.rejectsShortEffect(
                        target, effect))) {
            ci.cancel();
            return;
        }
        // Forced effects that pass the check go to HebeSystem before vanilla applies them;
        // rejected ones returned above, so this is never reached for them.
        dev.belnerix.hebe.HebeSystem.prepareForcedEffect(target, effect);
    }

    /**
     * Unlike the two hooks above, this one has no client check; it runs before any instance ticks,
     * so ArtifactEffectTickMixin's per-effect checks come after this reconciliation.
     */
    @Inject(method = "tickEffects", at = @At("HEAD"))
    private void olympia$beforeEffects(CallbackInfo ci) {
        dev.belnerix.combat.ExAfflictions.cleanImmunity(
                (LivingEntity) (Object) this);
        ArtifactEffectPolicy.reconcile((LivingEntity) (Object) this);
    }
}
