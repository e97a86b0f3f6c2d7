/*
 * Hooks the return of Entity.pick and replaces its result with OracleDeviceSize.pick, which
 * receives the entity, reach, partial tick and the hit result pick was about to return.
 */
package dev.belnerix.delphi.mixin;

import dev.belnerix.delphi.OracleDeviceSize;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class OracleDevicePickMixin {
    /**
     * cancellable = true is what lets setReturnValue change the result.
     */
    @Inject(method = "pick", at = @At("RETURN"), cancellable = true)
    private void delphi$enlargedDevice(double reach, float partialTick, boolean fluid,
            CallbackInfoReturnable<HitResult> cir) {
        cir.setReturnValue(OracleDeviceSize.pick((Entity) (Object) this, reach, partialTick,
                cir.getReturnValue()));
    }
}
