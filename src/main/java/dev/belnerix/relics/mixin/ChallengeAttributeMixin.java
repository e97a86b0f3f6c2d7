/*
 * Gives ForgeBossGrowth the final say on each attribute value a LivingEntity computes: it receives
 * the entity, the attribute and the finished vanilla result, and its answer replaces that result.
 */
package dev.belnerix.relics.mixin;

import dev.belnerix.forge.growth.ForgeBossGrowth;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes every attribute value lookup through the Forge boss growth adjustment. */
@Mixin(value = LivingEntity.class, remap = false)
public abstract class ChallengeAttributeMixin {
    /**
     * RETURN placement lets the vanilla calculation finish first; the SRG alias is listed because
     * remapping is disabled.
     */
    @Inject(method = { "getAttributeValue(Lnet/minecraft/world/entity/ai/attributes/Attribute;)D",
            "m_21133_(Lnet/minecraft/world/entity/ai/attributes/Attribute;)D" },
            at = @At("RETURN"), cancellable = true)
    private void forge$effective(Attribute attribute, CallbackInfoReturnable<Double> ci) {
        // getReturnValueD reads the pending result as a primitive double. The value is replaced
        // unconditionally, so the lookup stays unchanged only when effective returns its input.
        ci.setReturnValue(ForgeBossGrowth.effective((LivingEntity) (Object) this,
                attribute, ci.getReturnValueD()));
    }
}
