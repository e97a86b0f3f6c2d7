package dev.belnerix.crown.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.client.relicmodel.RelicMeshes;

import net.minecraft.resources.ResourceLocation;

/** The Seeker Crown mesh: a static shell, a slowly rotating orbit ring and a counter-rotating orb whose
 *  texture cycles through 64 animation frames. Shared by the worn model and the item renderer. */
public final class CrownMesh {

    public static final ResourceLocation TEXTURE =
        new ResourceLocation("belnerix", "textures/relic/seeker_crown.png");

    private static final int EYE_Y0 = 512;   // animation frames start below this row of the texture

    public static final float SCALE = 0.88F;

    /** @param time client time in ticks (drives the rotations and the orb's frame cycle)
     *  @param alpha vertex alpha */
    public static void draw(final PoseStack pose, final VertexConsumer out, final int light,
                            final int overlay, final double time, final float alpha) {
        // Each inner push and pop pair isolates one part's rotation, so the ring's turn never
        // carries into the orb.
        pose.m_85836_();
        pose.m_85841_(SCALE, SCALE, SCALE);
        part("seeker_crown_shell", pose, out, light, overlay, alpha, -1);
        pose.m_85836_();
        pose.m_85837_(0, 0.46, 0.2);
        // Angle grows 0.012 per tick; the orb below turns the other way at 0.008.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) (time * 0.012)));
        part("seeker_crown_orbits", pose, out, light, overlay, alpha, -1);
        pose.m_85849_();
        pose.m_85836_();   // the orb is drawn full-bright
        pose.m_85837_(0, 0.46, 0.2);
        pose.m_252781_(Axis.f_252436_.m_252961_((float) (-time * 0.008)));
        // Example: time 170 gives floor(68), so frame 4; floorMod keeps negative times in 0..63.
        part("seeker_crown_orb", pose, out, 0xF000F0, overlay, alpha,
            Math.floorMod((int) Math.floor(time * 0.4), 64));   // 8 s loop over 64 frames
        pose.m_85849_();
        pose.m_85849_();
    }

    /** @param frame animation frame [0..63]; -1 = static texture mapping */
    private static void part(final String name, final PoseStack pose, final VertexConsumer out,
                             final int light, final int overlay, final float alpha, final int frame) {
        // Twelve floats per vertex: position, normal, colour, UV at 9-10, glow flag at 11.
        final float[] v = RelicMeshes.named(name).vertices();
        final PoseStack.Pose e = pose.m_85850_();
        for (int i = 0; i < v.length; i += 12) {
            float nx = v[i + 3], ny = v[i + 4], nz = v[i + 5];
            float u = v[i + 9] * 0.25F, w = v[i + 10] * 0.5F;
            if (frame >= 0) {
                // re-span the mesh UVs onto the current 128 px frame (16 frames per row on a 2048x1024 sheet)
                final float fu = (v[i + 9] * 4F - 1F - 0.015F) / 0.97F;
                final float fv = (v[i + 10] * 4F - 0.015F) / 0.97F;
                // Frame 20 is column 4, row 1, so u starts at pixel 512.5 and v at 640.5.
                u = ((frame % 16) * 128 + 0.5F + fu * 127F) / 2048F;
                w = (EYE_Y0 + (frame / 16) * 128 + 0.5F + fv * 127F) / 1024F;
                final float l = (float) Math.sqrt(v[i] * v[i] + v[i + 1] * v[i + 1] + v[i + 2] * v[i + 2]);
                nx = v[i] / l; ny = v[i + 1] / l; nz = v[i + 2] / l;   // radial unit normal
            }
            out.m_252986_(e.m_252922_(), v[i], v[i + 1], v[i + 2])
                .m_85950_(v[i + 6], v[i + 7], v[i + 8], alpha)
                .m_7421_(u, w)
                .m_86008_(overlay)
                .m_85969_(v[i + 11] == 3F ? 0xF000F0 : light)   // glow-flagged vertices stay lit
                .m_252939_(e.m_252943_(), nx, ny, nz)
                .m_5752_();
        }
    }

    private CrownMesh() {}
}
