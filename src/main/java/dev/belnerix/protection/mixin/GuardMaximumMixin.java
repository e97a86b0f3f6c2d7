/*
 * Post-processes a living entity's max health and attribute reads through three limiters applied
 * in a fixed order: GuardMaximum.maximum, then CoeusEffects.limit, then CrownTheft.limit.
 * getMaxHealth passes every call through all three. getAttributeValue passes every attribute
 * through CoeusEffects.limit but applies the other two only for Attributes.f_22276_, so that
 * attribute gets the same chain as getMaxHealth.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.coeus.CoeusEffects;
import dev.belnerix.crown.CrownTheft;
import dev.belnerix.protection.GuardMaximum;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class) public abstract class GuardMaximumMixin {
    /**
     * The innermost call sees the original return value, and the final double is narrowed back to
     * float.
     */
    @Inject(method="getMaxHealth", at=@At("RETURN"), cancellable=true) private void guard$maximum(CallbackInfoReturnable<Float> ci){ci.setReturnValue((float)CrownTheft.limit((LivingEntity)(Object)this,CoeusEffects.limit((LivingEntity)(Object)this,Attributes.f_22276_,GuardMaximum.maximum((LivingEntity)(Object)this,ci.getReturnValue()))));}
    /**
     * For Attributes.f_22276_ the original double is narrowed to float before GuardMaximum.maximum
     * sees it, matching the float input that getMaxHealth supplies.
     */
    @Inject(method="getAttributeValue(Lnet/minecraft/world/entity/ai/attributes/Attribute;)D", at=@At("RETURN"), cancellable=true) private void guard$attribute(Attribute attribute,CallbackInfoReturnable<Double> ci){double value=attribute==Attributes.f_22276_?GuardMaximum.maximum((LivingEntity)(Object)this,ci.getReturnValue().floatValue()):ci.getReturnValue();value=CoeusEffects.limit((LivingEntity)(Object)this,attribute,value);ci.setReturnValue(attribute==Attributes.f_22276_?CrownTheft.limit((LivingEntity)(Object)this,value):value);}
}
