/*
 * Cancels OrionCombat.tick at its start whenever ThyrsusControl reports the shadowed Orion entity
 * in stasis, so no combat step runs for that tick.
 */
package dev.belnerix.thyrsus.mixin;

import dev.belnerix.orion.OrionCombat;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.thyrsus.ThyrsusControl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OrionCombat.class, remap = false)
public abstract class ThyrsusOrionMixin {
    /**
     * Shadowed so the check can reach the entity this combat instance drives.
     */
    @Shadow @Final private OrionEntity o;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void thyrsus$stasis(CallbackInfo info) {
        if (ThyrsusControl.stasis(o)) info.cancel();
    }
}
