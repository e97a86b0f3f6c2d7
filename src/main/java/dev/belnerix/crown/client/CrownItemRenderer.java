/*
 * Draws the crown's item stack: the GUI context gets a flat quad and returns early, while every
 * other context centres the pose, shrinks it on the ground and passes CrownMesh a time built from
 * game time plus the partial tick.
 */
package dev.belnerix.crown.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders the crown item: a flat icon in the GUI, the animated crown mesh everywhere else (scaled
 *  down on the ground). */
public final class CrownItemRenderer extends BlockEntityWithoutLevelRenderer {

    /** Flat crown icon for the inventory. */
    public static final ResourceLocation ICON =
        new ResourceLocation("belnerix", "textures/item/inventory_unified/seeker_crown.png");

    public CrownItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override public void m_108829_(final ItemStack stack, final ItemDisplayContext mode, final PoseStack pose,
                                     final MultiBufferSource buffers, final int light, final int overlay) {
        if (mode == ItemDisplayContext.GUI) {
            icon(pose, buffers, overlay);
            return;
        }
        // This push and the pop at the end keep the translate and scale out of the caller's pose;
        // the GUI branch returns before it and needs no pair.
        pose.m_85836_();
        pose.m_85837_(0.5, 0.18, 0.5);
        // Applied after the translate, so the 0.7 scale shrinks about the lifted centre.
        if (mode == ItemDisplayContext.GROUND) pose.m_85841_(0.7F, 0.7F, 0.7F);
        final Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, time is 0, which gives the mesh its start rotations and orb frame
        // 0; otherwise 1200 ticks at partial 0.25 gives 1200.25, smoothing motion between ticks.
        final double time = mc.f_91073_ == null ? 0.0 : ((double) mc.f_91073_.m_46467_() + mc.m_91296_());
        CrownMesh.draw(pose, buffers.m_6299_(RenderType.m_110458_(CrownMesh.TEXTURE)), light, overlay, time, 1.0F);
        pose.m_85849_();
    }

    /**
     * Emits one unit quad in the z = 0.5 plane with normal +z, where each vertex's v is 1 minus
     * its y, so the image's top row lands at y = 1.
     */
    private static void icon(final PoseStack pose, final MultiBufferSource buffers, final int overlay) {
        final VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(ICON));
        final PoseStack.Pose e = pose.m_85850_();
        out.m_252986_(e.m_252922_(), 0, 1, 0.5F).m_85950_(1, 1, 1, 1).m_7421_(0, 0).m_86008_(overlay).m_85969_(0xF000F0)
            .m_252939_(e.m_252943_(), 0, 0, 1).m_5752_();
        out.m_252986_(e.m_252922_(), 0, 0, 0.5F).m_85950_(1, 1, 1, 1).m_7421_(0, 1).m_86008_(overlay).m_85969_(0xF000F0)
            .m_252939_(e.m_252943_(), 0, 0, 1).m_5752_();
        out.m_252986_(e.m_252922_(), 1, 0, 0.5F).m_85950_(1, 1, 1, 1).m_7421_(1, 1).m_86008_(overlay).m_85969_(0xF000F0)
            .m_252939_(e.m_252943_(), 0, 0, 1).m_5752_();
        out.m_252986_(e.m_252922_(), 1, 1, 0.5F).m_85950_(1, 1, 1, 1).m_7421_(1, 0).m_86008_(overlay).m_85969_(0xF000F0)
            .m_252939_(e.m_252943_(), 0, 0, 1).m_5752_();
    }
}
