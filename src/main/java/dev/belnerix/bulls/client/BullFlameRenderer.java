/*
 * Draws a flame effect as camera-facing textured quads into one buffer. It makes a ring of 18
 * tongues around the bull, three twisting strands of 13 tongues flowing out along the bull's
 * forward direction, and 11 core tongues on that axis. Every quad goes through tongue, which picks
 * one of eight frames in a 4-by-2 texture grid and hands four corners to vertex. The time argument
 * drives rotation, flicker and frame choice, and the stream never reaches past 20 units from the
 * mouth.
 */
package dev.belnerix.bulls.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.bulls.BronzeBull;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class BullFlameRenderer {
    public static final ResourceLocation TEXTURE = new ResourceLocation("belnerix", "textures/effect/bulls/divine_flame.png");
    public static final RenderType TYPE = RenderType.m_234338_(TEXTURE);
    private BullFlameRenderer() {}

    /**
     * Emits one vertex with a fixed overlay, a constant light value and an upward normal, so the
     * flame's brightness does not follow the surrounding light.
     */
    private static void vertex(VertexConsumer v, Matrix4f matrix, Vec3 point, float u, float w, float r, float g, float b, float alpha) {
        v.m_252986_(matrix, (float)point.f_82479_, (float)point.f_82480_, (float)point.f_82481_)
                .m_85950_(r, g, b, alpha).m_7421_(u, w).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_5601_(0f, 1f, 0f).m_5752_();
    }

    /**
     * The quad's corners are the root and the tip, each pushed both ways along side by width, so
     * the tongue stretches from root to tip.
     */
    private static void tongue(VertexConsumer v, Matrix4f matrix, Vec3 root, Vec3 tip,
            Vec3 side, double width, int frame, float alpha, float r, float g, float b) {
        // Frame selects a cell in a 4-column, 2-row grid: frame 5 gives u 0.25 to 0.5 and v 0.5 to
        // 1.0, and the root corners take v1 so the cell's bottom sits at the root.
        float u0 = (frame % 4) / 4f, u1 = u0 + 0.25f, v0 = (frame / 4) / 2f, v1 = v0 + 0.5f;
        vertex(v, matrix, root.m_82546_(side.m_82490_(width)), u0, v1, r, g, b, alpha);
        vertex(v, matrix, root.m_82549_(side.m_82490_(width)), u1, v1, r, g, b, alpha);
        vertex(v, matrix, tip.m_82549_(side.m_82490_(width)), u1, v0, r, g, b, alpha);
        vertex(v, matrix, tip.m_82546_(side.m_82490_(width)), u0, v0, r, g, b, alpha);
    }

    public static void render(BronzeBull bull, Matrix4f matrix, MultiBufferSource buffers, Vec3 camera, double time) {
        VertexConsumer v = buffers.m_6299_(TYPE);
        Vec3 start = bull.mouth(), d = bull.forward();
        Vec3 right = d.m_82537_(new Vec3(0, 1, 0)).m_82541_(), up = d.m_82537_(right).m_82541_();

        for (int i = 0; i < 18; i++) {
            // Radii cycle through 1.25, 1.97 and 2.69 by i mod 3, and the whole ring turns slowly
            // as time grows.
            double angle = i * Math.PI * 2 / 18 + time * 0.015, r = 1.25 + (i % 3) * 0.72;
            Vec3 root = bull.m_20182_().m_82520_(Math.cos(angle) * r, 0.10, Math.sin(angle) * r);
            Vec3 tip = root.m_82520_(Math.cos(angle) * 0.32, 1.0 + 0.35 * Math.sin(time * 0.20 + i), Math.sin(angle) * 0.32);
            // The width direction is horizontal and perpendicular to the line from the camera, so
            // each ring tongue keeps facing the viewer.
            Vec3 side = camera.m_82546_(root).m_82537_(new Vec3(0, 1, 0)).m_82541_();
            tongue(v, matrix, root, tip, side, 0.65, Math.floorMod((int)(time * 0.8) + i, 8), 0.72f, 1f, 0.90f, 0.75f);
        }

        for (int strand = 0; strand < 3; strand++) for (int i = 0; i < 13; i++) {
            // Each tongue travels down the stream and wraps back at 20, and the offsets by i and
            // strand keep the tongues staggered.
            double flow = (time * 0.22 + i * 1.58 + strand * 0.51) % 20.0;
            double z = Math.max(0.02, flow), remaining = 20.0 - z;
            // Length is capped by what is left of the 20-unit stream: z of 19.9 leaves 0.1, so
            // that tongue is skipped rather than drawn as a sliver.
            double length = Math.min(remaining, 2.8 + z * 0.075); if (length < 0.2) continue;
            double radius = 0.70 + z * 0.17;
            double angle = strand * Math.PI * 2 / 3 + z * 0.19 + Math.sin(time * 0.11 + z) * 0.12;
            Vec3 radial = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            // Strand 0 runs on the axis, while the other two sit radius times 0.28 off it, e.g.
            // 0.67 at z 10 where radius is 2.4.
            Vec3 root = start.m_82549_(d.m_82490_(z)).m_82549_(radial.m_82490_(strand == 0 ? 0 : radius * 0.28));
            Vec3 tip = root.m_82549_(d.m_82490_(length)).m_82549_(up.m_82490_(Math.sin(time * 0.14 + i) * 0.12));
            Vec3 side = camera.m_82546_(root.m_165921_(tip, 0.5)).m_82537_(d);
            // When the view line nearly parallels the stream this result is close to zero and
            // normalizing it would be unstable, so right is used instead.
            if (side.m_82556_() < 0.001) side = right;
            side = side.m_82541_();
            int frame = Math.floorMod((int)(time * 0.7) + i * 3 + strand * 2, 8);
            tongue(v, matrix, root, tip, side, radius * (strand == 0 ? 0.60 : 0.76), frame, 0.80f, 1f, 1f, 1f);
        }

        // White-gold core tongues along the stream axis, starting at the mouth.
        for (int i = 0; i < 11; i++) {
            double z = i * 1.78;
            // Roots step 1.78 apart from 0 to 17.8, and the tip is clamped so the last tongue ends
            // exactly at 20.
            Vec3 root = start.m_82549_(d.m_82490_(z)), tip = start.m_82549_(d.m_82490_(Math.min(20, z + 3.1)));
            Vec3 side = camera.m_82546_(root).m_82537_(d); if (side.m_82556_() < 0.001) side = right; side = side.m_82541_();
            tongue(v, matrix, root, tip, side, 0.14 + z * 0.024, Math.floorMod((int)(time * 0.9) + i, 8), 0.93f, 1f, 1f, 0.92f);
        }
    }
}
