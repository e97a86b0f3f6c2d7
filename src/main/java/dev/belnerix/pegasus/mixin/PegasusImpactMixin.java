/*
 * Hooks LivingEntity's getDamageAfterArmorAbsorb, but acts only for PegasusDamage.Impact sources;
 * other sources pass through unchanged. On entry the amount is replaced by what split returns, so
 * armor reduction works on that value. On return the reduced result is passed through join, so
 * within one call split runs before join.
 */
package dev.belnerix.pegasus.mixin;

import dev.belnerix.pegasus.PegasusDamage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Splits tagged impact damage before armor absorption and joins the parts again
 * on the result. */
@Mixin(value = LivingEntity.class, priority = 900)
public abstract class PegasusImpactMixin {
    /**
     * argsOnly with ordinal 0 targets the first float parameter, the amount, and not rawAmount.
     */
    @ModifyVariable(method = "getDamageAfterArmorAbsorb", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float pegasus$physical(float amount, DamageSource source, float rawAmount) {
        return source instanceof PegasusDamage.Impact impact
                ? impact.split(amount) : amount;
    }

    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("RETURN"), cancellable = true)
    private void pegasus$magic(DamageSource source, float rawAmount,
                               CallbackInfoReturnable<Float> cir) {
        if (source instanceof PegasusDamage.Impact impact) {
            // Replaces the method's result with join applied to the armor-reduced value.
            cir.setReturnValue(impact.join(cir.getReturnValue()));
        }
    }
}
