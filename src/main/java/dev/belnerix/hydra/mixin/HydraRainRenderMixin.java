/*
 * Suppresses vanilla rain and snow drawing for any frame in which HydraRainClient reports a
 * positive weather factor for the client's current level.
 */
package dev.belnerix.hydra.mixin;

import dev.belnerix.hydra.HydraRainClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class HydraRainRenderMixin {

    @Inject(method = "renderSnowAndRain", at = @At("HEAD"), cancellable = true)
    private void hydra$precipitation(
            LightTexture lightTexture,
            float partialTick,
            double camX,
            double camY,
            double camZ,
            CallbackInfo ci
    ) {
        // Runs at HEAD, so cancelling skips the whole vanilla precipitation pass for this frame. A
        // factor of zero or below lets vanilla draw as usual.
        if (HydraRainClient.weather(Minecraft.m_91087_().f_91073_) > 0.0F) {
            ci.cancel();
        }
    }
}
