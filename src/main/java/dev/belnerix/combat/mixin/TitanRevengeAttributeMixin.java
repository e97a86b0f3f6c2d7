/*
 * Adjusts AttributeInstance.calculateValue on both sides of Attribute.sanitizeValue. beforeLimit
 * rewrites the raw total before it is sanitized, and afterLimit rewrites the sanitized result at
 * return. A change made in afterLimit can therefore land outside the range sanitizeValue enforces,
 * while beforeLimit changes still pass through it.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.titan.TitanRevengeAttributes;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AttributeInstance.class)
public abstract class TitanRevengeAttributeMixin {
    /**
     * index 0 is the single double that sanitizeValue receives.
     */
    @ModifyArg(method = "calculateValue", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/attributes/Attribute;sanitizeValue(D)D"), index = 0)
    private double titan$withoutMarker(double value) {
        return TitanRevengeAttributes.beforeLimit((AttributeInstance)(Object)this, value);
    }

    @Inject(method = "calculateValue", at = @At("RETURN"), cancellable = true)
    private void titan$finalBonus(CallbackInfoReturnable<Double> ci) {
        ci.setReturnValue(TitanRevengeAttributes.afterLimit((AttributeInstance)(Object)this, ci.getReturnValue()));
    }
}
