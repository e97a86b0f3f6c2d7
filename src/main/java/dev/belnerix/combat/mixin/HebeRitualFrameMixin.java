/*
 * Calls HebeRitualClient.finalOverlay at the TAIL of GameRenderer.render, after the method's own
 * frame drawing, on every rendered frame whether or not a ritual is active.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.client.HebeRitualClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class HebeRitualFrameMixin {
    @Inject(method = "render", at = @At("TAIL"))
    private void hebe$last(float partialTick, long frameTime,
        boolean render, CallbackInfo ci) {
        HebeRitualClient.finalOverlay();
    }
}
