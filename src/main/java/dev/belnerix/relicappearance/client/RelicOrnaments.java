/*
 * Draws animated relic ornaments from OrnamentGeometry primitives: a three-layer halo, a banded
 * wrist cuff with two medallions, and a spiral of moon motes, while fleece, arms and marrow hand
 * off to FleeceSculpture and SacredEngravings. The time t drives rotation, drift and fading, and
 * full switches to more ring segments, teeth and motes. Each m_85836_ call is paired with a later
 * m_85849_ in the same block, and that pairing must be kept when layers are edited.
 */
package dev.belnerix.relicappearance.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;

final class RelicOrnaments {
    /** Polyline of one key-pattern tooth, repeated around the halo rim. */
    private static final double[][] HALO_KEY = {
        {-.072, -.985}, {-.072, -.910}, {.040, -.910}, {.040, -.958}, {-.025, -.958}, {-.025, -.934}, {.003, -.934}};

    static void halo(PoseStack pose, MultiBufferSource buffers, double t, boolean full) {
        pose.m_85836_();
        pose.m_85837_(0, -.240, .400);
        // Scales X and Y by 1 ± .014 following sin(t × .045), so the whole halo slowly swells; Z
        // stays at 1, so the depth gaps between layers keep their size.
        double breathe = 1.0 + .014 * Math.sin(t * .045); pose.m_85841_((float) breathe, (float) breathe, 1F);
        VertexConsumer gold = buffers.m_6299_(AppearanceMaterials.GLOW);
        // Segments per ring: 80 in full mode and 40 otherwise.
        int detail = full ? 80 : 40;
        pose.m_85836_(); pose.m_252781_(Axis.f_252403_.m_252977_((float) (t * .22)));
        // A wide faint band at alpha .10 under a thin brighter line at the same radius gives a
        // soft rim, and a second thin line at .900 bounds the key pattern.
        OrnamentGeometry.ring(gold, pose, 0, 0, 0, .988, .026, 0xEBC778, .10, detail);
        OrnamentGeometry.ring(gold, pose, 0, 0, 0, .988, .006, 0xEBC778, .68, detail);
        OrnamentGeometry.ring(gold, pose, 0, 0, 0, .900, .006, 0xFFE3A0, .58, detail);
        // The key tooth is redrawn teeth times at 360 / teeth steps, e.g. 11.25 for 32 teeth.
        int teeth = full ? 32 : 16;
        for (int n = 0; n < teeth; n++) {
            pose.m_85836_(); pose.m_252781_(Axis.f_252403_.m_252977_(n * 360F / teeth));
            // Consecutive HALO_KEY points are joined, so its 7 points give 6 segments per tooth.
            for (int i = 0; i < HALO_KEY.length - 1; i++) {
                OrnamentGeometry.line(gold, pose, HALO_KEY[i][0], HALO_KEY[i][1], 0, HALO_KEY[i + 1][0], HALO_KEY[i + 1][1], 0, .005, 0xFFE4A6, .58);
            }
            pose.m_85849_();
        }
        for (int n = 0; n < 8; n++) {
            pose.m_85836_(); pose.m_252781_(Axis.f_252403_.m_252977_(n * 45));
            // Even positions get the larger star, so large and small alternate at each 45 step.
            double r = n % 2 == 0 ? .043 : .030;
            OrnamentGeometry.star(gold, pose, 0, -1.045, 0, r, 0xFFF0BD, .76);
            // These two lines form a chevron peaked at -1.095 over each star.
            OrnamentGeometry.line(gold, pose, -.044, -1.005, 0, 0, -1.095, 0, .004, 0xF7D58F, .52);
            OrnamentGeometry.line(gold, pose, 0, -1.095, 0, .044, -1.005, 0, .004, 0xF7D58F, .52);
            OrnamentGeometry.star(gold, pose, 0, -.850, 0, .016, 0xFFF2CE, .62);
            pose.m_85849_();
        }
        pose.m_85849_();

        // The middle layer turns the other way at t × -.32 and rocks by up to 5 about
        // Axis.f_252529_ following sin(t × .021).
        pose.m_85836_(); pose.m_252781_(Axis.f_252403_.m_252977_((float) (-t * .32)));
        pose.m_252781_(Axis.f_252529_.m_252977_((float) (5 * Math.sin(t * .021))));
        OrnamentGeometry.ring(gold, pose, 0, 0, -.012, .805, .004, 0xF1D49A, .35, detail);
        for (int side = 0; side < 4; side++) {
            for (int beat = 0; beat < 14; beat++) {
                // Arcs start π/42 apart, and each segment spans .0748 rad, which equals π/42, so
                // the 14 segments meet end to end and cover π/3 of each quarter.
                double a = side * Math.PI / 2 + beat * Math.PI / 42, b = a + .07479982508547127;
                OrnamentGeometry.line(gold, pose, Math.cos(a) * .747, Math.sin(a) * .747, -.018, Math.cos(b) * .747, Math.sin(b) * .747, -.018, .005, 0xFFE9B3, .48);
            }
            // Six leaf pairs at side × 90 + 3, 13, … 53 follow the vine; each pair is mirrored by
            // the ±.027 spread, and the inner leaf is dimmer.
            for (int leaf = 0; leaf < 6; leaf++) {
                pose.m_85836_(); pose.m_252781_(Axis.f_252403_.m_252977_(side * 90 + leaf * 10 + 3));
                haloLeaf(gold, pose, .747, .027, .056, .48);
                haloLeaf(gold, pose, .747, -.027, .056, .40);
                pose.m_85849_();
            }
        }
        pose.m_85849_();

        // The inner layer turns slowly at t × .10.
        pose.m_85836_(); pose.m_252781_(Axis.f_252403_.m_252977_((float) (t * .10)));
        OrnamentGeometry.ring(gold, pose, 0, 0, -.025, .650, .004, 0xFFE6AF, .30, detail);
        for (int spoke = 0; spoke < 8; spoke++) {
            // Chords between points π/4 apart at radius .635 form an octagon just inside the .650
            // ring.
            double a = spoke * Math.PI / 4, b = a + Math.PI / 4;
            OrnamentGeometry.line(gold, pose, Math.cos(a) * .635, Math.sin(a) * .635, -.026, Math.cos(b) * .635, Math.sin(b) * .635, -.026, .003, 0xF3D994, .24);
            pose.m_85836_(); pose.m_252781_(Axis.f_252403_.m_252977_(spoke * 45));
            // These four lines draw a diamond centred at (0, -.650) on each of the eight spokes.
            OrnamentGeometry.line(gold, pose, 0, -.685, -.026, .022, -.650, -.026, .004, 0xFFF0BD, .56);
            OrnamentGeometry.line(gold, pose, .022, -.650, -.026, 0, -.615, -.026, .004, 0xFFF0BD, .56);
            OrnamentGeometry.line(gold, pose, 0, -.615, -.026, -.022, -.650, -.026, .004, 0xFFF0BD, .56);
            OrnamentGeometry.line(gold, pose, -.022, -.650, -.026, 0, -.685, -.026, .004, 0xFFF0BD, .56);
            pose.m_85849_();
        }
        pose.m_85849_();
        // Full mode only: eight stars drift around the outside at radius 1.10 ± .025 using their
        // own angle, outside every rotating layer.
        if (full) {
            for (int n = 0; n < 8; n++) {
                double a = t * .018 + n * Math.PI / 4, r = 1.10 + .025 * Math.sin(t * .060 + n);
                OrnamentGeometry.star(gold, pose, Math.cos(a) * r, Math.sin(a) * r, -.025, .008, 0xFFF1CC, .32);
            }
        }
        pose.m_85849_();
    }

    /**
     * One quad at z -.018 from the base on the radius line to the tip at (radius + spread, len),
     * where a negative spread flips it to the inner side. The light argument becomes each vertex's
     * alpha, while colour grades from dark at the base to pale at the tip.
     */
    private static void haloLeaf(VertexConsumer consumer, PoseStack pose, double radius, double spread, double len, double light) {
        OrnamentGeometry.v(consumer, pose, radius, 0, -.018, 0xCFA65E, light);
        OrnamentGeometry.v(consumer, pose, radius + spread * .35, len * .56, -.018, 0xF7D993, light);
        OrnamentGeometry.v(consumer, pose, radius + spread, len, -.018, 0xFFF0BE, light);
        OrnamentGeometry.v(consumer, pose, radius + spread * 1.25, len * .44, -.018, 0xE6C277, light);
    }

    static void fleece(PoseStack pose, MultiBufferSource buffers, double t, double swing, double sway, boolean full) {
        FleeceSculpture.render(pose, buffers, t, swing, sway, full);
    }

    /**
     * Builds a cuff of 28 segments whose outline is a rounded square centred at shoulderX, with
     * half-width shoulderY + .012 in x and shoulderZ + .012 in z. It spans y .475 to .553 and has
     * trim lines on both edges, and two medallions are then added; sway scales the brightness of
     * most colours.
     */
    static void wrist(PoseStack pose, MultiBufferSource buffers, double shoulderX, double shoulderY, double shoulderZ, boolean enraged, double t, double sway) {
        VertexConsumer gold = buffers.m_6299_(AppearanceMaterials.SOLID), glow = buffers.m_6299_(AppearanceMaterials.GLOW);
        int sides = 28;
        for (int i = 0; i < sides; i++) {
            double a = Math.PI * 2 * i / sides, b = Math.PI * 2 * (i + 1) / sides;
            // signedPower keeps the sign but raises the magnitude to .48, pushing points near the
            // diagonals outward: at 45 both terms become about .85 instead of .71.
            double x1 = shoulderX + signedPower(Math.cos(a)) * (shoulderY + .012), z1 = signedPower(Math.sin(a)) * (shoulderZ + .012);
            double x2 = shoulderX + signedPower(Math.cos(b)) * (shoulderY + .012), z2 = signedPower(Math.sin(b)) * (shoulderZ + .012);
            // Shade is brighter where sin(a) is negative, plus a narrow power-12 highlight where
            // cos(a + .4) nears 1.
            double shade = .50 + .43 * Math.max(0, -Math.sin(a)) + .17 * Math.pow(Math.max(0, Math.cos(a + .4)), 12);
            int color = OrnamentGeometry.shade(0xA6B4BD, sway * shade);
            OrnamentGeometry.v(gold, pose, x1, .475, z1, color, 1); OrnamentGeometry.v(gold, pose, x2, .475, z2, color, 1);
            OrnamentGeometry.v(gold, pose, x2, .553, z2, color, 1); OrnamentGeometry.v(gold, pose, x1, .553, z1, color, 1);
            OrnamentGeometry.line(gold, pose, x1, .475, z1, x2, .475, z2, .009, OrnamentGeometry.shade(0xC4A365, sway), 1);
            OrnamentGeometry.line(gold, pose, x1, .553, z1, x2, .553, z2, .009, OrnamentGeometry.shade(0xC4A365, sway), 1);
        }
        for (int side : new int[]{-1, 1}) {
            // The second pass adds a 180 turn about Axis.f_252436_ after the shift to shoulderX,
            // so the same code draws the other medallion; z sets it .020 beyond the band's depth.
            pose.m_85836_(); pose.m_85837_(shoulderX, 0, 0); if (side == 1) pose.m_252781_(Axis.f_252436_.m_252977_(180)); double z = -shoulderZ - .020;
            // Five leaf blades spread at x from -.07 to .07 behind the medallion.
            for (int blade = -2; blade <= 2; blade++) OrnamentGeometry.leaf(gold, pose, blade * .035, .496, z, .018, .018, .007, 0x48565B, sway);
            // Layers step outward in z: a gold boss, an inner stone that turns red when enraged,
            // then two small rings.
            OrnamentGeometry.ball(gold, pose, 0, .514, z - .004, .043, .039, .013, 0xC6A56A, sway, false);
            OrnamentGeometry.ball(gold, pose, 0, .514, z - .016, .028, .026, .010, enraged ? 0x9E3548 : 0x506370, sway, false);
            OrnamentGeometry.ring(gold, pose, -.007, .514, z - .028, .012, .003, OrnamentGeometry.shade(0xE7CF96, sway), 1, 16);
            OrnamentGeometry.ring(gold, pose, .007, .514, z - .028, .012, .003, OrnamentGeometry.shade(0xE7CF96, sway), 1, 16);
            if (enraged) {
                // The glow ring and star pulse with alpha .18 ± .07.
                double flare = .18 + .07 * Math.sin(t * .060); OrnamentGeometry.ring(glow, pose, 0, .514, z - .030, .025, .005, 0xE66078, flare, 20); OrnamentGeometry.star(glow, pose, 0, .514, z - .031, .013, 0xFFC6CB, flare);
            }
            pose.m_85849_();
        }
    }

    /** Pushes a unit-circle coordinate outward so the band follows a rounded-square outline. */
    private static double signedPower(double value) { return Math.copySign(Math.pow(Math.abs(value), .480), value); }

    static void arms(PoseStack pose, MultiBufferSource buffers, double shoulderX, double authoredScale, double armCenterZ, boolean seal, boolean marrow, boolean right, double sway) {
        SacredEngravings.arms(pose, buffers, shoulderX, authoredScale, armCenterZ, seal, marrow, right, sway);
    }

    static void marrow(PoseStack pose, MultiBufferSource buffers, double z, double sway) {
        SacredEngravings.marrow(pose, buffers, z, sway);
    }

    static void moon(PoseStack pose, MultiBufferSource buffers, double cx, double t, float seal, boolean full) {
        // Motes spiral into a centre at (cx, .550, -.200). Each has a phase lifetime in 0..1,
        // advanced by t × .026 and offset by i / mites so the phases stay evenly staggered.
        VertexConsumer gold = buffers.m_6299_(AppearanceMaterials.GLOW);
        int mites = full ? 22 : 10;
        for (int i = 0; i < mites; i++) {
            double lifetime = (t * .026 + i / (double) mites) % 1, angle = i * 2.39996 + lifetime * 3.1;
            // The start radius cycles .35, .47, .59 with i % 3 and shrinks to zero as lifetime
            // reaches 1, while z moves from -.500 to -.200.
            double radius = (1 - lifetime) * (.35 + i % 3 * .12);
            double x = cx + Math.cos(angle) * radius, y = .550 + Math.sin(angle) * radius, z = -.200 - (1 - lifetime) * .3;
            // sin(lifetime × π) is zero at both ends of the phase, so motes fade in and out; peak
            // alpha is .3 when seal is 0 and .9 when seal is 1.
            double fade = Math.sin(lifetime * Math.PI) * (.3 + .6 * seal);
            OrnamentGeometry.star(gold, pose, x, y, z, .012 + .009 * lifetime, 0xE5F1FF, fade);
            // A short trail pointing 10% of the way toward the centre.
            OrnamentGeometry.line(gold, pose, x, y, z, x + (cx - x) * .1, y + (.550 - y) * .1, z + .015, .003, 0xBCD9FA, fade * .55);
        }
        for (int i = 0; i < 3; i++) {
            // Three stars orbit the centre at radius .105 ± .025, visible only in proportion to
            // seal.
            double a = t * .025 + i * Math.PI * 2 / 3, r = .105 + .025 * Math.sin(t * .040);
            OrnamentGeometry.star(gold, pose, cx + Math.cos(a) * r, .550 + Math.sin(a) * r, -.200, .010, 0xB8D2F0, .35 * seal);
        }
        // The central star stays at alpha .25 even when seal is 0.
        OrnamentGeometry.star(gold, pose, cx, .550, -.200, .032, 0xF0F7FF, .25 + .30 * seal);
    }

    private RelicOrnaments() {
    }
}
