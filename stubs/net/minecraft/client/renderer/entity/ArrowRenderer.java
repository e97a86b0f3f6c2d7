// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ArrowRenderer: base renderer of arrows (draws nothing).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.projectile.AbstractArrow;

public abstract class ArrowRenderer<T extends AbstractArrow> extends EntityRenderer<T> {
    public ArrowRenderer(EntityRendererProvider.Context context) { super(context); }

    /** render (mixin target by descriptor) */
    @Override
    public void m_7392_(T arrow, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        super.m_7392_(arrow, yaw, partialTick, pose, buffers, light);
    }
}
