/*
 * Draws gift item entities 1.35 times larger and without bobbing. The packed light is rebuilt with
 * its first part raised to at least 12 and its second part kept. The pose is pushed and popped
 * around the scaled draw, so the scale does not carry over to later renders.
 */
package dev.belnerix.cornucopia.acquisition.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.world.entity.item.ItemEntity;

public final class AbundanceGiftRenderer extends ItemEntityRenderer {
    public AbundanceGiftRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override
    public void m_7392_(ItemEntity item, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        pose.m_85836_();
        pose.m_85841_(1.35F, 1.35F, 1.35F);
        super.m_7392_(item, yaw, partial, pose, buffers,
                LightTexture.m_109885_(Math.max(12, LightTexture.m_109883_(light)),
                        LightTexture.m_109894_(light)));
        pose.m_85849_();
    }
    @Override public boolean shouldBob() { return false; }
}
