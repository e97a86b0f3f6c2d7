/*
 * Replaces the value an attribute instance reports with the one RiteLocks holds for that instance,
 * if any.
 */
package dev.belnerix.mirror.rite.mixin;

import dev.belnerix.mirror.rite.RiteLocks;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AttributeInstance.class, priority = 2100)
public abstract class RiteAttributeMixin {
    @Inject(method = "getValue", at = @At("RETURN"), cancellable = true)
    private void rite$resolved(CallbackInfoReturnable<Double> ci) {
        Double locked = RiteLocks.get((AttributeInstance) (Object) this);
        // A null lookup means no lock, so whatever getValue computed is returned unchanged.
        if (locked != null) ci.setReturnValue(locked);
    }
}
