/*
 * Brackets each first-person renderHand call on the player renderer with
 * AresArmRenderer.beginNativeArm and endNativeArm. After the vanilla arm is drawn, it draws the
 * appearance layer's hand and then, for one specific arm part, the Ares arm overlay.
 */
package dev.belnerix.combat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.client.AresArmRenderer;
import dev.belnerix.relicappearance.client.AppearanceLayer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class AresPlayerHandMixin {

    /**
     * Runs before any vanilla arm geometry is drawn and opens the native-arm state that the tail
     * hook closes.
     */
    @Inject(method = "renderHand", at = @At("HEAD"))
    private void ares$begin(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            ModelPart arm, ModelPart sleeve, CallbackInfo ci) {
        AresArmRenderer.beginNativeArm();
    }

    @Inject(method = "renderHand", at = @At("TAIL"))
    private void ares$wornHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                               ModelPart arm, ModelPart sleeve, CallbackInfo ci) {
        try {
            AppearanceLayer.hand(player, (PlayerModel) ((PlayerRenderer) (Object) this).m_7200_(), arm, pose,
                    buffers, light);
            // This is an identity comparison against the f_102811_ part of the renderer's
            // PlayerModel, so the Ares overlay is drawn only for that part, using the item from
            // player.m_21205_().
            if (arm == ((PlayerModel) ((PlayerRenderer) (Object) this).m_7200_()).f_102811_) {
                AresArmRenderer.render(player, player.m_21205_(), pose, arm, buffers, light,
                        OverlayTexture.f_118083_, true);
            }
        } finally {
            // Sits in finally so the state opened at head is closed even when the appearance or
            // Ares rendering throws.
            AresArmRenderer.endNativeArm();
        }
    }
}
