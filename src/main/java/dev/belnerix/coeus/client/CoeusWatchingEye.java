/*
 * Builds one astral eye from layered meshes around a center point, all laid out in a local frame
 * whose forward axis points at the look target. draw derives that right/up/gaze basis once. It
 * then emits a nebula ring, two passes of the same almond-shaped surface (eyeball, then iris), a
 * domed lid grid, energy ribbons and star points, each through CoeusAstralGeometry. Every layer is
 * animated only by age and offset by ordinal, so eyes with different ordinals move out of step
 * without any stored state.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * A large astral eye facing a look target: a nebula cloud behind it, the
 * eyeball and iris surfaces, a lid frame, circulating energy ribbons and a
 * ring of twinkling stars. Render-only (client).
 */
final class CoeusWatchingEye
{
    static void draw(PoseStack pose, MultiBufferSource buffers, Vec3 camera, Vec3 center,
            Vec3 look, double radius, double age, int ordinal, float alpha)
    {
        // Every layer uses this reduced alpha, so even a fully faded-in eye stays partly
        // translucent.
        alpha *= 0.68F;
        Vec3 gaze = look.m_82546_(center).m_82541_();
        // Right and up complete an orthonormal basis with gaze, keeping the eye level with world
        // up.
        Vec3 right = gaze.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 up = right.m_82537_(gaze).m_82541_();

        // breathe widens the lid frame by up to 2.2%; eyelidWakeyness scales heights between 0.925
        // and 0.995, with the phase shifted per ordinal.
        double breathe = 1.0 + 0.022 * Math.sin(age * 0.055 + ordinal);
        double eyelidWakeyness = 0.96 + 0.035 * Math.sin(age * 0.069 + ordinal * 1.7);

        // ---- 1) Nebula cloud ring behind the eye ----
        // Rings of quads whose radius is rippled by two sine waves; alpha fades
        // towards the inner and outer edges of the ring.
        VertexConsumer neb = buffers.m_6299_(CoeusAstralMaterials.NEBULA);
        {
            // 96 segments around by 8 radial bands, one quad each.
            final int spanAlong = 96, rings = 8;
            for (int ring = 0; ring < rings; ring++) for (int al = 0; al < spanAlong; al++)
            {
                for (int k = 0; k < 4; k++)
                {
                    // k walks the four quad corners as (0,0), (0,1), (1,1), (1,0) in segment and
                    // band steps.
                    int dAl = (k >= 2 ? 1 : 0), dRi = (k == 1 || k == 2 ? 1 : 0);
                    double along = (al + dAl) / (double) spanAlong;
                    double v = (ring + dRi) / (double) rings;
                    // Even ordinals turn one way and odd ones the other, at 0.008 radians per
                    // tick.
                    double ang = along * Math.PI * 2.0 + age * 0.008 * (ordinal % 2 == 0 ? 1 : -1);
                    // Base radius runs from 0.73 of radius at the inner edge to 1.13 at the outer,
                    // plus ripples of at most 0.067.
                    double j0 = 0.73 + 0.40 * v
                            + 0.045 * Math.sin(along * 38.0 + age * 0.040)
                            + 0.022 * Math.sin(along * 69.0 - age * 0.080);
                    double rimCloud = j0;
                    double radial = radius * rimCloud;
                    double localX = Math.cos(ang) * radial;
                    // The Y factor flattens the ring into the ellipse of the eye.
                    double localY = Math.sin(ang) * radius * 0.43 * rimCloud * eyelidWakeyness;
                    // Pushed behind the eye by 0.01 to 0.07 radius; for radius 16 that is 0.16 to
                    // 1.12 blocks back.
                    double localZ = -radius * (0.04 + 0.03 * Math.sin(along * 19.0 + age * 0.03));
                    Vec3 p = CoeusAstralGeometry.point(center, right, up, gaze, localX, localY, localZ);
                    double mot = 0.45 + 0.55 * Math.pow(
                            Math.sin(along * 23.0 + age * 0.025), 2.0);
                    // sin² of the band position is 0 at both edges and 1 at the middle band; mot
                    // keeps the streaks between 0.45 and 1.
                    double a = alpha * 0.42 * mot * Math.pow(Math.sin(v * Math.PI), 2.0);
                    CoeusAstralGeometry.vertex(neb, pose, p,
                            along * 6.0 - age * 0.008, v * 1.4 + age * 0.002, 12884719, a);
                }
            }
        }
        // ---- 2) Eyeball and iris ----
        surface(pose, buffers.m_6299_(CoeusAstralMaterials.NEBULA), center, right, up, gaze,
                radius, eyelidWakeyness, age, ordinal, alpha, false);
        surface(pose, buffers.m_6299_(CoeusAstralMaterials.EYE_IRIS), center, right, up, gaze,
                radius, eyelidWakeyness, age, ordinal, alpha, true);

        // ---- 3) Eyelid frame ----
        // A slightly domed grid in front of the eyeball, textured by the frame material.
        VertexConsumer frame = buffers.m_6299_(CoeusAstralMaterials.EYE_FRAME);
        {
            // 40 by 24 grid spanning the eye's width and two thirds of radius above and below
            // center.
            final int cols = 40, rows = 24;
            for (int i = 0; i < cols; i++) for (int j = 0; j < rows; j++) for (int k = 0; k < 4; k++)
            {
                int cu = (k == 1 || k == 2 ? 1 : 0), cv = (k >= 2 ? 1 : 0);
                double u = (i + cu) / (double) cols;
                double t = (j + cv) / (double) rows;
                double localX = (u * 2.0 - 1.0) * radius * breathe;
                double localY = (1.0 - t * 2.0) * radius * 2.0 / 3.0 * eyelidWakeyness;
                // Bulge is 0.085 radius on the middle column and 0 at the left and right edges;
                // the whole grid sits a further 0.04 radius forward.
                double dome = 0.085 * radius * (1.0 - Math.pow(2.0 * u - 1.0, 2.0));
                double localZ = dome + 0.04 * radius;
                CoeusAstralGeometry.vertex(frame, pose,
                        CoeusAstralGeometry.point(center, right, up, gaze, localX, localY, localZ),
                        u, t, 16777215, alpha);
            }
        }

        // ---- 4) Energy ribbons circulating the eye ----
        VertexConsumer ribbon = buffers.m_6299_(CoeusAstralMaterials.FLOW);
        {
            // Five arms spaced 2π/5 apart, each a 72-segment strip sweeping 3.3 radians; each arm
            // turns 0.001 rad per tick faster than the one before.
            int arms = 5;
            for (int band = 0; band < arms; band++) for (int al = 0; al < 72; al++) for (int k = 0; k < 4; k++)
            {
                int dAl = (k >= 2 ? 1 : 0), dSide = (k == 1 || k == 2 ? 1 : 0);
                double along = (al + dAl) / 72.0;
                double side = (dSide == 0 ? -1.0 : 1.0);
                double ang = along * 3.3 + band * Math.PI * 2.0 / arms + age * (0.013 + band * 0.001);
                // Centerline radius varies between 0.70 and 0.98; the side term gives a half-width
                // of 0.025 that shrinks to 0 at both ends, so each ribbon tapers to a point.
                double band_r = 0.84 + 0.14 * Math.sin(along * 3.0 + band) + side * 0.025 * Math.sin(along * Math.PI);
                double localX = Math.cos(ang) * radius * band_r;
                double localY = Math.sin(ang) * radius * 0.44 * band_r;
                double localZ = Math.sin(along * 5.0 + age * 0.03) * radius * 0.025;
                Vec3 p = CoeusAstralGeometry.point(center, right, up, gaze, localX, localY, localZ);
                // Alpha also follows sin(π·along), so each strip fades out at both ends.
                CoeusAstralGeometry.vertex(ribbon, pose, p, along * 2.0 - age * 0.014,
                        side * 0.21 + band * 0.17, 13210106, alpha * 0.28 * Math.sin(along * Math.PI));
            }
        }
        // Fine twinkling stars orbiting the rim of the eye.
        {
            VertexConsumer stars = buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);
            for (int idx = 0; idx < 112; idx++)
            {
                // A fixed step of 2.399963 radians spreads successive stars evenly around the
                // ring; idx mod 5 gives five orbit speeds.
                double ang = idx * 2.399963 + age * (0.008 + (idx % 5) * 0.0015);
                // idx mod 11 picks one of eleven rim tiers from 0.83 to 1.11 radius.
                double localRadial = radius * (0.83 + (idx % 11) * 0.028);
                double localX = Math.cos(ang) * localRadial;
                double localY = Math.sin(ang) * radius * 0.44 * (0.83 + (idx % 11) * 0.028);
                double localZ = radius * 0.02 * Math.sin(age * 0.09 + idx);
                Vec3 p = CoeusAstralGeometry.point(center, right, up, gaze, localX, localY, localZ);
                // Cubing a 0-to-1 wave keeps stars dim most of the time with short bright peaks,
                // ranging from 0.35 to 1.
                float twinkle = (float) (0.35 + 0.65 * Math.pow(
                        0.5 + 0.5 * Math.sin(age * 0.11 + idx * 1.7), 3.0));
                // Every seventh star uses the warm color and every thirteenth is 2.5 times larger;
                // idx 0 and 91 get both.
                int color = idx % 7 == 0 ? 0xFFD7A2 : 0xD6ADFF;
                CoeusAstralGeometry.star(stars, pose, p, camera,
                        radius * (idx % 13 == 0 ? 0.006 : 0.0024), color, alpha * twinkle * 0.85F);
            }
        }
    }

    /**
     * Emits a 64 by 24 grid in unit coordinates that are scaled by radius only at the end; the
     * iris flag switches texture mapping, color, alpha and a 0.014 forward offset.
     */
    private static void surface(PoseStack pose, VertexConsumer buffer, Vec3 center, Vec3 right,
            Vec3 up, Vec3 gaze, double radius, double wakefulness, double age, int ordinal,
            float alpha, boolean iris)
    {
        // Gaze wander reaches 0.115 across and 0.046 up, and roll adds a slow steady spin on top
        // of a 0.2-radian sway.
        double gx = 0.115 * Math.sin(age * 0.073 + ordinal * 1.91);
        double gy = 0.046 * Math.sin(age * 0.051 + ordinal * 2.7);
        double roll = 0.20 * Math.sin(age * 0.044 + ordinal) + age * 0.004;
        double cos = Math.cos(roll), sin = Math.sin(roll);
        for (int i = 0; i < 64; i++) for (int j = 0; j < 24; j++) for (int k = 0; k < 4; k++)
        {
            int cu = (k == 1 || k == 2 ? 1 : 0), cv = (k >= 2 ? 1 : 0);
            double u = (i + cu) / 64.0;
            double v = (j + cv) / 24.0 * 2.0 - 1.0;
            double localX = (2.0 * u - 1.0) * 0.535;
            // Height envelope 0.239·(1−x²)^0.7 makes an almond outline: full height at the center
            // and 0 at the left and right corners.
            double localY = (0.239 * Math.pow(Math.max(0, 1.0 - Math.pow(2.0 * u - 1.0, 2.0)), 0.7)
                    * v) * wakefulness - 0.009;
            // The surface bulges towards the viewer, most at its center.
            double dome = 0.10 * (1.0 - Math.pow(2.0 * u - 1.0, 2.0)) * (1.0 - v * v);
            double texU, texV;
            if (iris)
            {
                // Iris texture coordinates follow a wandering gaze offset and a slow roll.
                double px = localX - gx, py = localY - gy;
                // Rotating by roll and dividing by 0.59 maps a 0.59-wide patch onto the whole
                // texture; e.g. with no wander or roll, localX 0.295 gives texU 1.0, which is
                // clamped to 0.999.
                texU = 0.5 + (px * cos + py * sin) / 0.59;
                texV = 0.5 - (-px * sin + py * cos) / 0.59;
                texU = Math.max(0.001, Math.min(0.999, texU));
                texV = Math.max(0.001, Math.min(0.999, texV));
            }
            else
            {
                // The eyeball uses a stretched planar mapping that drifts with age instead of
                // following the gaze.
                texU = localX * 1.60 + 0.5 + age * 0.0015;
                texV = localY * 2.0 + 0.5 - age * 0.001;
            }
            // Iris is drawn white at 0.99 alpha, the eyeball tinted at 0.96.
            CoeusAstralGeometry.vertex(buffer, pose,
                    CoeusAstralGeometry.point(center, right, up, gaze,
                            localX * radius, localY * radius, (dome + (iris ? 0.014 : 0.0)) * radius),
                    texU, texV, iris ? 16777215 : 7426447, alpha * (iris ? 0.99 : 0.96));
        }
    }

    private CoeusWatchingEye()
    {
    }
}
