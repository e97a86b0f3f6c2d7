/*
 * Vetoes a mob effect's tick on the server when EffectBoosting denies the effect for that entity
 * or ArtifactEffectPolicy says it expires before progression. It does this by returning false from
 * MobEffectInstance.tick before that method's body runs.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.ArtifactEffectPolicy;
import dev.belnerix.combat.EffectBoosting;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MobEffectInstance.class)
public abstract class ArtifactEffectTickMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void olympia$beforePayload(LivingEntity target, Runnable callback,
                                       CallbackInfoReturnable<Boolean> ci) {
        var effect = (MobEffectInstance) (Object) this;
        // Client-side ticks are left alone, and the early false skips the effect's payload and its
        // countdown for this call.
        if (!target.m_9236_().f_46443_
                && (EffectBoosting.denies(target, effect.m_19544_())
                    || ArtifactEffectPolicy.expiresBeforeProgression(target, effect))) {
            ci.setReturnValue(false);
        }
    }
}
