/*
 * Builds the bridle's geometry once, in the static initializer, and draws it each frame. Spline
 * bands, rings, studs, leaves and discs are added to five shared builders. Four of them are baked
 * into PARTS and the fifth into RADIANCE. draw() writes PARTS through the bridle material, tagging
 * each part's vertices with its array index. It then streams RADIANCE through an emissive layer
 * with a time value taken from the wall clock.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.HebeEmissiveRenderType;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

final class BridleModel {
    private static final SacredMesh.Build LEATHER = new SacredMesh.Build();
    private static final SacredMesh.Build METAL = new SacredMesh.Build();
    private static final SacredMesh.Build ENAMEL = new SacredMesh.Build();
    private static final SacredMesh.Build IVORY_DETAIL = new SacredMesh.Build();
    private static final SacredMesh.Build LIGHT = new SacredMesh.Build();
    /**
     * Order is METAL, LEATHER, ENAMEL, IVORY_DETAIL. draw() turns the index into the alpha tag, so
     * reordering this array changes which part the material sees.
     */
    private static final SacredMesh[] PARTS;
    private static final SacredMesh RADIANCE;

    static {
        // Each pass mirrors the same geometry across x, so every x coordinate below is multiplied
        // by side.
        for (int side : new int[] { -1, 1 }) {
            band(new Vec3[] {
                SacredMesh.point(side * 0.205, -0.290, 0.015), SacredMesh.point(side * 0.244, -0.030, 0.015),
                SacredMesh.point(side * 0.231, 0.270, 0.040), SacredMesh.point(side * 0.147, 0.430, 0.105), SacredMesh.point(0, 0.455, 0.160)
            }, 0.082, 0.016, 0xeee5d1, true);
            band(new Vec3[] {
                SacredMesh.point(side * 0.204, -0.290, 0.017), SacredMesh.point(side * 0.230, -0.310, 0.180),
                SacredMesh.point(side * 0.150, -0.285, 0.320), SacredMesh.point(0, -0.270, 0.350)
            }, 0.078, 0.016, 0xe9e1d0, true);
            band(new Vec3[] {
                SacredMesh.point(side * 0.230, -0.170, 0.040), SacredMesh.point(side * 0.400, -0.560, 0.320),
                SacredMesh.point(side * 0.560, -0.620, 0.820), SacredMesh.point(side * 0.530, -0.340, 1.030),
                SacredMesh.point(side * 0.320, 0.020, 0.820), SacredMesh.point(side * 0.110, 0.040, 0.280)
            }, 0.070, 0.014, 0xaac6da, true);
            METAL.ring(side * 0.227, -0.170, 0.005, 0.060, 0.010, 0xdca94e, true);
            METAL.ring(side * 0.227, -0.170, -0.002, 0.048, 0.003, 0xffe4a0, true);
            // Twelve tiny tubes at 30° steps sit on the 0.060 radius of the ring drawn just above,
            // notching its rim.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6.0;
                Vec3 c = SacredMesh.point(side * 0.227 + Math.cos(a) * 0.060, -0.170 + Math.sin(a) * 0.060, -0.006);
                METAL.tube(c.m_82520_(-0.003, -0.003, -0.001), c.m_82520_(0.003, 0.003, -0.001), 0.002, 0.002, 0xaa722b);
            }
            buckle(side * 0.239, 0.025, -0.012);
            for (int i = 0; i < 3; i++) stud(METAL, side * 0.235, 0.110 + i * 0.037, 0.020, 0.004, 0xb0a081);
            stud(METAL, side * 0.227, -0.170, -0.015, 0.018, 0xdca94e);
            stud(ENAMEL, side * 0.227, -0.170, -0.027, 0.011, 0xb1d0e2);
            // Four leaves step outward and upward by fixed increments. For side = 1 the roots run
            // x = 0.115 to 0.214 and y = 0.300 to 0.378.
            for (int i = 0; i < 4; i++) {
                double x = side * (0.115 + i * 0.033), y = 0.300 + i * 0.026;
                METAL.leaf(SacredMesh.point(x, y, -0.029), SacredMesh.point(x + side * 0.038, y + 0.057, -0.038), 0.020, 0xdca94e);
                METAL.tube(SacredMesh.point(x, y, -0.050), SacredMesh.point(x + side * 0.029, y + 0.043, -0.050), 0.002, 0.001, 0x986522);
            }
            // Each ivory leaf gets a trace running behind it. The trace starts at the leaf's root,
            // passes its midpoint pushed further back, and ends at its tip.
            for (int i = 0; i < 3; i++) {
                Vec3 a = SacredMesh.point(side * (0.222 + i * 0.014), 0.290 + i * 0.033, 0.035);
                Vec3 b = SacredMesh.point(side * (0.330 + i * 0.023), 0.500 + i * 0.060, 0.020);
                IVORY_DETAIL.leaf(a, b, 0.038, 0xfffdf3);
                METAL.curve(new Vec3[] { a.m_82520_(0, 0, -0.018), a.m_165921_(b, 0.5).m_82520_(0, 0, -0.034), b.m_82520_(0, 0, -0.014) }, 0.003, 0xffe4a0);
            }
            METAL.ring(side * 0.190, -0.320, -0.014, 0.017, 0.004, 0xdca94e, true);
            METAL.leaf(SacredMesh.point(side * 0.190, -0.335, -0.017), SacredMesh.point(side * 0.190, -0.425, -0.018), 0.019, 0xdca94e);
            ENAMEL.leaf(SacredMesh.point(side * 0.190, -0.352, -0.040), SacredMesh.point(side * 0.190, -0.401, -0.040), 0.008, 0xbcd8e4);
        }
        band(new Vec3[] {
            SacredMesh.point(-0.230, 0.270, 0.040), SacredMesh.point(-0.120, 0.285, -0.027),
            SacredMesh.point(0.000, 0.282, -0.043), SacredMesh.point(0.120, 0.285, -0.027), SacredMesh.point(0.230, 0.270, 0.040)
        }, 0.086, 0.018, 0xafcadd, true);
        band(new Vec3[] {
            SacredMesh.point(-0.205, -0.290, 0.015), SacredMesh.point(-0.100, -0.310, -0.057),
            SacredMesh.point(0.000, -0.315, -0.074), SacredMesh.point(0.100, -0.310, -0.057), SacredMesh.point(0.205, -0.290, 0.015)
        }, 0.100, 0.018, 0xeee4cb, true);
        // Meander (Greek key) pattern along the noseband
        for (int i = -4; i <= 3; i++) {
            // z rises with |x| so the keys follow the noseband's curve. At i = 0, z = -0.086; at i
            // = -4, x = -0.156 and z ≈ -0.058.
            double x = i * 0.039, z = -0.086 + Math.abs(x) * 0.180;
            Vec3[] key = { SacredMesh.point(x, -0.327, z), SacredMesh.point(x, -0.302, z), SacredMesh.point(x + 0.026, -0.302, z),
                    SacredMesh.point(x + 0.026, -0.319, z), SacredMesh.point(x + 0.013, -0.319, z) };
            // Each of the four segments of a key is drawn twice: a thicker, slightly offset tube
            // with a thinner tube over it, giving the line an outline.
            for (int j = 0; j < key.length - 1; j++) {
                METAL.tube(key[j].m_82520_(0.002, -0.002, 0.001), key[j + 1].m_82520_(0.002, -0.002, 0.001), 0.0027, 0.0027, 0x81541d);
                METAL.tube(key[j], key[j + 1], 0.0018, 0.0018, 0xffe4a0);
            }
        }
        METAL.ring(0, 0.282, -0.068, 0.078, 0.010, 0xdca94e, true);
        METAL.ring(0, 0.282, -0.078, 0.062, 0.003, 0xfff0ba, true);
        disc(ENAMEL, 0, 0.282, -0.076, 0.065, 0x84b3d4);
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0;
            stud(METAL, Math.cos(a) * 0.078, 0.282 + Math.sin(a) * 0.078, -0.081, 0.0045, 0xffe4a0);
        }
        for (int i = 0; i < 8; i++) {
            // Even-numbered rays reach 0.060 and odd ones 0.042, so long and short points
            // alternate around the boss.
            double a = i * Math.PI / 4.0, out = i % 2 == 0 ? 0.060 : 0.042;
            METAL.leaf(SacredMesh.point(Math.cos(a) * 0.007, 0.282 + Math.sin(a) * 0.007, -0.090),
                    SacredMesh.point(Math.cos(a) * out, 0.282 + Math.sin(a) * out, -0.090), 0.010, 0xffe4a0);
        }
        stud(ENAMEL, 0, 0.282, -0.112, 0.016, 0xd5ecf0);
        LIGHT.ring(0, 0.282, -0.089, 0.061, 0.0018, 0xfff3ca, true);
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2.0;
            LIGHT.tube(SacredMesh.point(Math.cos(a) * 0.014, 0.282 + Math.sin(a) * 0.014, -0.112),
                    SacredMesh.point(Math.cos(a) * 0.055, 0.282 + Math.sin(a) * 0.055, -0.103), 0.0018, 0.0008, 0xfffdf3);
        }
        for (int side : new int[] { -1, 1 }) {
            for (int i = 0; i < 6; i++) {
                // Six leaf roots sweep from -0.95 to 0.75 radians around the boss.
                double a = -0.95 + i * 0.340;
                Vec3 root = SacredMesh.point(side * (0.075 + 0.020 * Math.cos(a)), 0.282 + Math.sin(a) * 0.105, -0.097);
                Vec3 tip = root.m_82520_(side * 0.036, 0.024, -0.003);
                METAL.leaf(root, tip, 0.012, 0xffe4a0);
            }
            METAL.ring(side * 0.225, 0.205, -0.030, 0.049, 0.007, 0xdca94e, true);
            disc(ENAMEL, side * 0.225, 0.205, -0.040, 0.040, 0x9fc6dc);
            for (int i = 0; i < 3; i++) IVORY_DETAIL.leaf(SacredMesh.point(side * 0.225, 0.188, -0.052),
                    SacredMesh.point(side * (0.242 + i * 0.007), 0.222 + i * 0.008, -0.053), 0.009, 0xfffdf3);
            for (int i = 0; i < 7; i++) {
                // t runs 0 to 1 in sixths, placing seven leaves along the rein path.
                double t = i / 6.0;
                Vec3 a = SacredMesh.point(side * (0.270 + 0.270 * t), -0.300 - 0.320 * Math.sin(t * Math.PI * 0.7), 0.340 + 0.610 * t);
                METAL.leaf(a, a.m_82520_(side * 0.025, 0.032, 0.005), 0.010, 0xffe4a0);
            }
            Vec3 a = SacredMesh.point(side * 0.231, -0.035, -0.045), b = SacredMesh.point(side * 0.231, -0.137, -0.045);
            METAL.leaf(a, b, 0.025, 0xffe4a0); ENAMEL.leaf(a.m_82520_(0, -0.016, -0.014), b.m_82520_(0, 0.014, -0.014), 0.015, 0xa9d0e4);
            LIGHT.curve(new Vec3[] { SacredMesh.point(side * 0.220, 0.280, -0.026), SacredMesh.point(side * 0.240, -0.030, -0.026),
                    SacredMesh.point(side * 0.205, -0.290, -0.026) }, 0.0013, 0xfff5dc);
        }
        // RADIANCE is kept out of PARTS because draw() sends it through a separate emissive layer.
        PARTS = new SacredMesh[] { METAL.build(), LEATHER.build(), ENAMEL.build(), IVORY_DETAIL.build() };
        RADIANCE = LIGHT.build();
    }

    // Catmull-Rom spline through q, sampled at t in [0, 1]
    private static Vec3 cat(Vec3[] q, double t) {
        // Maps t onto the segment index. For five points and t = 0.5, f = 2.0, so i = 2 and the
        // local f = 0. At t = 1, f = 4 is capped to i = 3 with local f = 1, so the last point is
        // reached.
        double f = t * (q.length - 1);
        int i = Math.min(q.length - 2, (int) f);
        f -= i;
        // Neighbours outside the array are clamped, so the end points stand in for their missing
        // neighbours.
        Vec3 a = q[Math.max(0, i - 1)], b = q[i], c = q[i + 1], d = q[Math.min(q.length - 1, i + 2)];
        return b.m_82490_(2.0).m_82549_(c.m_82546_(a).m_82490_(f)).m_82549_(a.m_82490_(2.0).m_82546_(b.m_82490_(5.0)).m_82549_(c.m_82490_(4.0)).m_82546_(d).m_82490_(f * f))
                .m_82549_(d.m_82546_(a).m_82549_(b.m_82490_(3.0)).m_82546_(c.m_82490_(3.0)).m_82490_(f * f * f)).m_82490_(.5);
    }

    /**
     * Sweeps an eight-sided leather cross-section along the spline through path, adding gold edge
     * tubes to METAL and, when sewn is true, stitches on every other segment.
     */
    private static void band(Vec3[] path, double width, double thickness, int color, boolean sewn) {
        // Twelve samples per control-point gap. Five points give 48 segments and 49 frame samples.
        int steps = (path.length - 1) * 12;
        Vec3[] c = new Vec3[steps + 1], n = new Vec3[steps + 1], w = new Vec3[steps + 1];
        Vec3 prev = null;
        // Build a rotation-minimising frame along the spline
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            c[i] = cat(path, t);
            // Central difference with a 0.002 step, clamped to [0, 1] so the end samples stay on
            // the curve.
            Vec3 tangent = cat(path, Math.min(1, t + 0.002)).m_82546_(cat(path, Math.max(0, t - 0.002))).m_82541_();
            Vec3 seed = prev == null ? SacredMesh.point(0, 0, -1) : prev;
            // Removes the tangent component from the previous normal so the frame does not twist
            // between samples. The first sample seeds from (0, 0, -1).
            n[i] = seed.m_82546_(tangent.m_82490_(seed.m_82526_(tangent))).m_82541_();
            // Falls back to a normal perpendicular to the x axis when the projected normal comes
            // out too short.
            if (n[i].m_82556_() < .1) n[i] = tangent.m_82537_(SacredMesh.point(1, 0, 0)).m_82541_();
            w[i] = tangent.m_82537_(n[i]).m_82541_();
            prev = n[i];
        }
        // Cross-section corners in units of (width, thickness), chamfered at the four corners.
        double[][] section = { { -.44, .5 }, { .44, .5 }, { .5, .25 }, { .5, -.25 }, { .44, -.5 }, { -.44, -.5 }, { -.5, -.25 }, { -.5, .25 } };
        for (int i = 0; i < steps; i++) {
            for (int j = 0; j < 8; j++) {
                int k = (j + 1) % 8;
                LEATHER.quad(at(c, n, w, i, section[j], width, thickness), at(c, n, w, i + 1, section[j], width, thickness),
                        at(c, n, w, i + 1, section[k], width, thickness), at(c, n, w, i, section[k], width, thickness),
                        j == 0 ? color : j == 4 ? 0x594633 : SacredMesh.blend(color, 0xd4be87, .30));
            }
            for (int sign : new int[] { -1, 1 }) {
                Vec3 a = c[i].m_82549_(w[i].m_82490_(sign * width * .44)).m_82549_(n[i].m_82490_(thickness * .45));
                Vec3 b = c[i + 1].m_82549_(w[i + 1].m_82490_(sign * width * .44)).m_82549_(n[i + 1].m_82490_(thickness * .45));
                METAL.tube(a, b, 0.0018, 0.0018, 0xdca94e);
                if (sewn && i % 2 == 0) {
                    Vec3 s1 = c[i].m_82549_(w[i].m_82490_(sign * width * .30)).m_82549_(n[i].m_82490_(thickness * .56));
                    // Each stitch covers 60% of the way to the next sample, leaving a gap before
                    // the next stitch.
                    Vec3 e1 = s1.m_165921_(c[i + 1].m_82549_(w[i + 1].m_82490_(sign * width * .28)).m_82549_(n[i + 1].m_82490_(thickness * .56)), .60);
                    LEATHER.tube(s1, e1, .0015, .0015, 0xe5cfa3);
                }
            }
        }
        // End caps at the first and last sample join the top and bottom edge corners (section
        // points 0, 1, 4 and 5).
        for (int i : new int[] { 0, steps }) {
            Vec3[] a = new Vec3[8]; for (int j = 0; j < 8; j++) a[j] = at(c, n, w, i, section[j], width, thickness);
            LEATHER.quad(a[0], a[1], a[4], a[5], 0x6c5134);
        }
    }

    /**
     * Offsets centre sample i by a[0]·width along the side vector and a[1]·thick along the normal.
     */
    private static Vec3 at(Vec3[] c, Vec3[] n, Vec3[] w, int i, double[] a, double width, double thick) {
        return c[i].m_82549_(w[i].m_82490_(a[0] * width)).m_82549_(n[i].m_82490_(a[1] * thick));
    }

    private static void buckle(double x, double y, double z) {
        // Rectangular frame 0.068 wide and 0.086 tall, closed by wrapping index 3 back to 0, with
        // a tongue down the middle.
        Vec3[] q = { SacredMesh.point(x - 0.034, y - 0.043, z), SacredMesh.point(x + 0.034, y - 0.043, z),
                SacredMesh.point(x + 0.034, y + 0.043, z), SacredMesh.point(x - 0.034, y + 0.043, z) };
        for (int i = 0; i < 4; i++) METAL.tube(q[i], q[(i + 1) % 4], 0.006, 0.006, 0xdca94e);
        METAL.tube(SacredMesh.point(x, y - 0.038, z - 0.003), SacredMesh.point(x, y + 0.039, z - 0.003), .003, .002, 0xffe4a0);
    }

    /**
     * Sixteen wedge quads whose centre vertex repeats and sits 0.008 toward -z. Alternate wedges
     * are tinted 10% toward an ivory tone.
     */
    private static void disc(SacredMesh.Build b, double x, double y, double z, double r, int color) {
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0, c = (i + 1) * Math.PI / 8.0;
            b.quad(SacredMesh.point(x, y, z - .008), SacredMesh.point(x + Math.cos(a) * r, y + Math.sin(a) * r, z),
                    SacredMesh.point(x + Math.cos(c) * r, y + Math.sin(c) * r, z), SacredMesh.point(x, y, z - .008),
                    i % 2 == 0 ? color : SacredMesh.blend(color, 0xfffdf3, .10));
        }
    }

    /**
     * Like disc() but with eight wedges, a centre raised by r·0.38, and a 15% tint on odd wedges.
     */
    private static void stud(SacredMesh.Build b, double x, double y, double z, double r, int color) {
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0, c = (i + 1) * Math.PI / 4.0;
            b.quad(SacredMesh.point(x, y, z - r * .38), SacredMesh.point(x + Math.cos(a) * r, y + Math.sin(a) * r, z),
                    SacredMesh.point(x + Math.cos(c) * r, y + Math.sin(c) * r, z), SacredMesh.point(x, y, z - r * .38),
                    i % 2 == 0 ? color : SacredMesh.blend(color, 0xffe4a0, .15));
        }
    }

    static void draw(PoseStack pose, MultiBufferSource buffers, int light) {
        RenderType material = BridleMaterial.get();
        VertexConsumer out = buffers.m_6299_(material);
        PoseStack.Pose p = pose.m_85850_();
        for (int kind = 0; kind < PARTS.length; kind++) {
            // Each vertex takes nine floats. Indices 0–2 give the position, 3–5 go with the pose's
            // second matrix, and 6–8 are the colour.
            float[] d = PARTS[kind].data;
            // Alpha carries the part index for the material
            for (int i = 0; i < d.length; i += 9)
                out.m_252986_(p.m_252922_(), d[i], d[i + 1], d[i + 2]).m_85950_(d[i + 6], d[i + 7], d[i + 8], 1f - (kind + 1) / 255f)
                    .m_7421_(d[i] * 9f + d[i + 2] * 4f, d[i + 1] * 9f + d[i + 2] * 3f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(p.m_252943_(), d[i + 3], d[i + 4], d[i + 5]).m_5752_();
        }
        // Milliseconds modulo 100 s divided by 50 advance 20 units per second and wrap from just
        // under 2000 back to 0.
        float age = System.currentTimeMillis() % 100_000L / 50f;
        RADIANCE.flow(pose, buffers.m_6299_(HebeEmissiveRenderType.layer(PegasusRenderer.WHITE)), age, .48f);
    }

    private BridleModel() { }
}
