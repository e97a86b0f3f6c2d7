/*
 * Replaces the magic absorption calculation of a living entity with RiteRules.magic, for entities
 * that RiteRules reports as active.
 */
package dev.belnerix.mirror.rite.mixin;

import dev.belnerix.mirror.rite.RiteRules;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LivingEntity.class, priority = 2000)
public abstract class RiteLivingMixin {
    @Inject(
            method = "getDamageAfterMagicAbsorb",
            at = @At("HEAD"),
            cancellable = true
    )
    private void rite$ordinaryDefense(DamageSource source, float amount,
                                      CallbackInfoReturnable<Float> ci) {
        LivingEntity living = (LivingEntity) (Object) this;
        // The hook sits at HEAD and sets a return value, so for active entities the original
        // method body never runs. Inactive entities fall through to the normal calculation.
        if (RiteRules.active(living)) ci.setReturnValue(RiteRules.magic(living, source, amount));
    }
}
