/*
 * Skips drawing an arrow in first person when three things hold: its m_19749_ result is the local
 * player, its moon style is above zero, and it sits under the 0.5625 threshold against the camera
 * position. The moon style comes from the synced data that ArrowVfxDataMixin adds to every
 * AbstractArrow, which is why the cast to ArrowVfxDataAccess holds.
 */
package dev.belnerix.combat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.effects.ArrowVfxDataAccess;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ArrowRenderer.class)
public abstract class ArtemisArrowRenderMixin {
    @Inject(method = "render(Lnet/minecraft/world/entity/projectile/AbstractArrow;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true)
    private void belnerix$nearClip(AbstractArrow arrow, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        // The null check comes first, so an arrow whose m_19749_ result is null cannot match an
        // absent local player. All five checks must pass before the render is cancelled; 0.5625 is
        // 0.75 squared.
        if (mc.f_91074_ != null && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON
                && arrow.m_19749_() == mc.f_91074_
                && ((ArrowVfxDataAccess) arrow).belnerix$moonStyle() > 0
                && arrow.m_20318_(partial).m_82557_(mc.f_91063_.m_109153_().m_90583_()) < 0.5625D)
            ci.cancel();
    }
}
