/*
 * Draws the dragon-tooth arrow as four flat textured quads turned 90 degrees apart around the
 * arrow's length, using the vanilla arrow texture. Orientation comes from the arrow's interpolated
 * yaw and pitch. vertex() tints and lights the quads differently when special() is true.
 */
package dev.belnerix.colchis.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.colchis.DragonArrow;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class DragonArrowRenderer extends EntityRenderer<DragonArrow> {
    static final ResourceLocation TEX = new ResourceLocation("minecraft", "textures/entity/projectiles/arrow.png");

    public DragonArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(DragonArrow arrow) {
        return TEX;
    }

    @Override
    public void m_7392_(DragonArrow arrow, float yaw, float partial, PoseStack pose, MultiBufferSource buffer,
                        int light) {
        pose.m_85836_();
        // Yaw is blended between the previous and current tick by partial. With partial 0.5,
        // previous 10 and current 20, the angle is 15, and the rotation applied is 15 - 90 = -75
        // degrees.
        pose.m_252781_(Axis.f_252436_.m_252977_(
                Mth.m_14179_(partial, arrow.f_19859_, arrow.m_146908_()) - 90.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(
                Mth.m_14179_(partial, arrow.f_19860_, arrow.m_146909_())));
        // At this scale the quads, 14 units long from -7 to 7, span 14 × 0.05625 ≈ 0.79 blocks.
        pose.m_85841_(0.05625F, 0.05625F, 0.05625F);
        VertexConsumer out = buffer.m_6299_(RenderType.m_110452_(TEX));
        for (int side = 0; side < 4; side++) {
            // There is no push inside the loop, so the rotations accumulate to 90, 180, 270 and
            // 360 degrees and the four quads form a cross.
            pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            PoseStack.Pose cube = pose.m_85850_();
            vertex(out, cube, -7.0F, -1.3F, 0.0F, 0.0F, 0.0F, light, arrow.special());
            vertex(out, cube, 7.0F, -1.3F, 0.0F, 0.5F, 0.0F, light, arrow.special());
            vertex(out, cube, 7.0F, 1.3F, 0.0F, 0.5F, 0.15625F, light, arrow.special());
            vertex(out, cube, -7.0F, 1.3F, 0.0F, 0.0F, 0.15625F, light, arrow.special());
        }
        pose.m_85849_();
        super.m_7392_(arrow, yaw, partial, pose, buffer, light);
    }

    /**
     * Special arrows get colour (255, 135, 255) and the fixed packed light 0xF000F0 in place of
     * the world light. Other arrows get (255, 230, 180) with the passed light, and both are fully
     * opaque.
     */
    static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z, float u, float v,
                       int light, boolean special) {
        out.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, special ? 135 : 230, special ? 255 : 180, 255)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(special ? 0xF000F0 : light)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
    }
}
