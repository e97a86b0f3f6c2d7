/*
 * Draws an attendant's spectral body and head, a halo and a crown diamond, and on the near path
 * adds hair and coil ribbons. Timestamps in the visual tag drive the animation: Born grows it in,
 * Return shrinks and sinks it, and Cast blends the negative-x arm between the rest and cast
 * positions that CoeusAttendantSurface bakes.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.coeus.CoeusAttendant;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CoeusAttendantModel {
    /**
     * The two meshes differ only in arm rings, 8 against 5, and render picks the lighter one when
     * near is false.
     */
    private static final CoeusAttendantSurface BODY = new CoeusAttendantSurface(8);
    private static final CoeusAttendantSurface FAR_BODY = new CoeusAttendantSurface(5);
    private static final CoeusEffectMesh HEAD = CoeusEffectMesh.sphere(8, 4);
    private static final CoeusEffectMesh HALO = CoeusEffectMesh.annulus(24, 0.96F, 1.04F);

    /**
     * Each quad counts as two triangles. The two 24s are the near-only ribbon quads: four hair
     * strands of six steps and two coils of twelve. The surface alone has 80 + 2 × 8 × 8 = 208
     * quads near and 80 + 2 × 5 × 8 = 160 far.
     */
    public static final int NEAR_BODY_TRIANGLES =
            (BODY.quadCount() + HEAD.quads() + HALO.quads() + 24 + 24) * 2 + 16;
    public static final int FAR_BODY_TRIANGLES =
            (FAR_BODY.quadCount() + HEAD.quads() + HALO.quads()) * 2 + 16;

    /**
     * This is the casting arm's tip. CoeusAttendantSurface.arm has zero radius at t = 1, so the
     * point is its cast end (0.63, 2.2, 0.9) with x mirrored by side −1.
     */
    public static Vec3 castPalm() {
        return new Vec3(-0.63D, 2.2D, 0.9D);
    }

    public static void render(CoeusAttendant attendant, PoseStack pose, MultiBufferSource buffers, float partial) {
        double now = (double) attendant.m_9236_().m_46467_() + partial;
        CompoundTag visual = attendant.visual();
        if (visual.m_128456_()) return;
        // Birth runs over 24 ticks and is smoothed by 3b² − 2b³; 6 ticks in, 0.25 becomes 0.156.
        double born = Mth.m_14008_((now - visual.m_128454_("Born")) / 24.0D, 0.0D, 1.0D);
        born = born * born * (3.0D - 2.0D * born);
        long returned = visual.m_128454_("Return");
        double back = returned < 0L ? 0.0D : Mth.m_14008_((now - returned) / 32.0D, 0.0D, 1.0D);
        // The 0.015 floor keeps the first frame from having zero size. A finished return leaves 4%
        // size and 30% opacity, and opacity is already full at half birth.
        float scale = (float) (Math.max(0.015D, born) * (1.0D - 0.96D * Math.pow(back, 1.5D)));
        float opacity = (float) (Math.min(1.0D, born * 2.0D) * (1.0D - 0.7D * back));
        boolean near = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(attendant.m_20318_(partial)) < 576.0D;

        double casting = now - visual.m_128454_("Cast");
        // The weight rises over the 10 ticks after Cast and falls from tick 20 to 26. Tick 5 gives
        // 0.5, tick 23 gives (26 − 23)/6 = 0.5, and a negative Cast stamp gives 0.
        double cast = visual.m_128454_("Cast") < 0L ? 0.0D
                : Mth.m_14008_(casting / 10.0D, 0.0D, 1.0D) * Mth.m_14008_((26.0D - casting) / 6.0D, 0.0D, 1.0D);
        cast = cast * cast * (3.0D - 2.0D * cast);

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partial, attendant.f_19859_, attendant.m_146908_())));
        pose.m_85841_(scale, scale, scale);
        // The body sinks 2.09 as back reaches 1, and slot shifts the bob phase so attendants drift
        // apart.
        pose.m_85837_(0.0D, -2.09D * back + 0.025D * Math.sin(now * 0.06D + attendant.slot()), 0.0D);

        VertexConsumer shade = buffers.m_6299_(FxRenderTypes.SPIRIT_SURFACE);
        surface(near ? BODY : FAR_BODY, pose, shade, cast, now, opacity * 0.48F);

        HEAD.at(pose, shade, 0.0D, 2.83D, 0.0D, 0.215F, 0.29F, 0.195F, 0xD7C7FF, opacity * 0.62F);

        VertexConsumer glow = buffers.m_6299_(FxRenderTypes.ENTITY_SCAR);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        if (near) {
            for (int strand = 0; strand < 4; strand++) ribbon(pose, glow, now, strand, true, opacity);
            for (int strand = 0; strand < 2; strand++) ribbon(pose, glow, now, strand, false, opacity);
        }
        pose.m_85836_();
        pose.m_85837_(0.0D, 3.22D, 0.0D);
        pose.m_252781_(Axis.f_252403_.m_252977_(-9.0F));
        pose.m_85841_(0.57F, 1.0F, 0.57F);
        HALO.draw(pose, glow, 0xF0D398, opacity * 0.85F);
        pose.m_85849_();
        CoeusGeometry.diamond(glow, matrix, new Vec3(0.0D, 3.47D, 0.0D), 0.075D, 0.16D, 0.075D,
                0xE6CAFF, opacity * 0.85F);
        pose.m_85849_();
    }

    private static void surface(CoeusAttendantSurface mesh, PoseStack pose, VertexConsumer out,
            double casting, double now, float alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        double leftWind = Math.sin(now * 0.04D - 1.0D) * 0.035D;
        double rightWind = Math.sin(now * 0.04D + 1.0D) * 0.035D;
        // Each entry of quads is a vertex index, four per face, and emits one vertex. rest and
        // cast pack x, y, z and light for every vertex, so the index is multiplied by 4.
        for (int quad : mesh.quads) {
            int i = quad * 4;
            float[] restPos = mesh.rest;
            float[] castPos = mesh.cast;
            double wind = mesh.wind[quad];
            float x = (float) (restPos[i] + (castPos[i] - restPos[i]) * casting);
            float y = (float) (restPos[i + 1] + (castPos[i + 1] - restPos[i + 1]) * casting);
            // Wind is zero on the body and signed by arm side. The negative-side arm stops swaying
            // as casting nears 1. The other arm keeps swaying at a phase 2 radians apart.
            float z = (float) (restPos[i + 2] + (castPos[i + 2] - restPos[i + 2]) * casting
                    + Math.abs(wind) * (wind < 0.0D ? leftWind * (1.0D - casting) : rightWind));
            float light = (float) (restPos[i + 3] + (castPos[i + 3] - restPos[i + 3]) * casting);
            out.m_252986_(matrix, x, y, z).m_6122_((int) (205.0F * light), (int) (181.0F * light),
                    (int) (245.0F * light), (int) (alpha * mesh.opacity[quad] * 255.0F)).m_5752_();
        }
    }

    private static void ribbon(PoseStack pose, VertexConsumer out, double now, int strand,
            boolean hair, float alpha) {
        int steps = hair ? 6 : 12;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int i = 0; i < steps; i++) {
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 and 1 sit at t = i/steps and corners 2 and 3 at the next t. Corners 0
                // and 3 share one edge, so each step forms one quad.
                double t = (double) (i + (corner >= 2 ? 1 : 0)) / steps;
                double angle = t * (hair ? 1.7D : 5.8D) + strand * Math.PI
                        + (hair ? strand * 0.5D : 0.0D) + now * (hair ? 0.018D : -0.025D);
                // Hair hangs from y 3.0 down to 1.3. It tapers in width from 0.12 to 0.024 and
                // fades from 0.4 to 0. The coils rise from 0.04 to 1.71, and their radius grows
                // from 0.1 to 0.34. Their width and fade follow sin(πt), which closes both ends.
                double radius = hair ? 0.18D + t * 0.29D : 0.1D + 0.24D * t;
                double y = hair ? 3.0D - t * 1.7D : 0.04D + t * 1.67D;
                double x = hair ? (strand - 1.5D) * 0.11D + Math.sin(angle) * t * 0.21D
                        : Math.cos(angle) * radius;
                double z = hair ? -0.1D - t * 0.22D - Math.cos(angle) * 0.07D : Math.sin(angle) * radius;
                double width = (hair ? 0.12D : 0.1D) * (hair ? 1.0D - t * 0.8D : Math.sin(Math.PI * t));
                int side = corner == 0 || corner == 3 ? -1 : 1;
                float fade = (float) (hair ? (1.0D - t) * 0.4D : Math.sin(Math.PI * t) * 0.42D);
                out.m_252986_(matrix, (float) (x + side * width), (float) y, (float) z)
                        .m_6122_(186, 145, 244, (int) (alpha * fade * 255.0F)).m_5752_();
            }
        }
    }

    private CoeusAttendantModel() {}
}
