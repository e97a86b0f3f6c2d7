/*
 * Raises the client's reported rain and thunder strength toward a local weather factor from
 * HydraRainClient.weather. When that factor is 0 or less the vanilla values pass through
 * unchanged.
 */
package dev.belnerix.hydra.mixin;

import dev.belnerix.hydra.HydraRainClient;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class HydraRainLevelMixin {

    @Inject(method = "getRainLevel", at = @At("RETURN"), cancellable = true)
    private void hydra$rain(float partial, CallbackInfoReturnable<Float> ci) {
        float local = HydraRainClient.weather((Level) (Object) this);
        if (local > 0.0F) {
            // Linear blend toward 1. For example, vanilla 0.2 with local 0.5 gives 0.2 × 0.5 + 0.5
            // = 0.6, and local 1 always yields full rain.
            ci.setReturnValue(ci.getReturnValue() * (1.0F - local) + local);
        }
    }

    @Inject(method = "getThunderLevel", at = @At("RETURN"), cancellable = true)
    private void hydra$thunder(float partial, CallbackInfoReturnable<Float> ci) {
        float local = HydraRainClient.weather((Level) (Object) this);
        if (local > 0.0F) {
            // Same blend, but toward 0.25, so local 1 gives thunder 0.25 whatever the vanilla
            // value.
            ci.setReturnValue(ci.getReturnValue() * (1.0F - local) + 0.25F * local);
        }
    }
}
