/*
 * Computes the terrain top height at a world x/z for the massif. A noisy, slightly tilted base is
 * raised by taking the maximum with ridge lines, rotated rock masses, a ramp following the
 * `MassifShape` path and two elliptical plateaus. Valley recesses are then subtracted and fine
 * noise added, with a floor of 86. MASSES rows read centre x, centre z, peak, two scales and a
 * rotation. RIDGES rows read two endpoints, two end heights and a width. VALLEYS rows read two
 * endpoints, a width and a depth.
 */
package dev.belnerix.sanctuary.continent;

public final class MassifLandforms {
    private static final double[][] MASSES = {{-55.0, -275.0, 326.0, 285.0, 210.0, 0.16}, {40.0, -115.0, 310.0, 220.0, 175.0, -0.3}, {-168.0, -430.0, 354.0, 115.0, 77.0, -0.65}, {-260.0, -480.0, 335.0, 102.0, 65.0, -0.35}, {-360.0, -560.0, 296.0, 165.0, 95.0, 0.4}, {-470.0, -640.0, 252.0, 150.0, 92.0, 0.6}, {205.0, -365.0, 330.0, 133.0, 82.0, 0.55}, {330.0, -470.0, 304.0, 119.0, 70.0, -0.25}, {455.0, -540.0, 266.0, 140.0, 95.0, 0.4}, {-285.0, -145.0, 290.0, 155.0, 85.0, -0.55}, {-410.0, -55.0, 252.0, 150.0, 95.0, -0.6}, {-540.0, 55.0, 211.0, 155.0, 95.0, -0.35}, {285.0, -85.0, 277.0, 155.0, 82.0, 0.35}, {415.0, 45.0, 246.0, 130.0, 68.0, -0.2}, {540.0, 190.0, 209.0, 155.0, 96.0, 0.25}, {-260.0, 240.0, 244.0, 175.0, 90.0, -0.3}, {-390.0, 360.0, 215.0, 150.0, 85.0, 0.45}, {-460.0, 490.0, 187.0, 140.0, 80.0, -0.2}, {255.0, 320.0, 223.0, 170.0, 85.0, 0.45}, {385.0, 475.0, 187.0, 150.0, 100.0, -0.35}, {-135.0, 510.0, 179.0, 135.0, 70.0, -0.35}};
    private static final double[][] RIDGES = {{-130.0, -330.0, -460.0, -650.0, 300.0, 205.0, 115.0}, {130.0, -300.0, 500.0, -550.0, 285.0, 205.0, 110.0}, {-120.0, -185.0, -550.0, 65.0, 290.0, 173.0, 125.0}, {120.0, -150.0, 570.0, 200.0, 280.0, 168.0, 125.0}, {-110.0, -50.0, -440.0, 490.0, 267.0, 160.0, 135.0}, {110.0, 0.0, 400.0, 500.0, 267.0, 152.0, 140.0}};
    private static final double[][] VALLEYS = {{-245.0, -325.0, -570.0, -360.0, 35.0, 39.0}, {-430.0, -375.0, -655.0, -275.0, 49.0, 31.0}, {275.0, -285.0, 570.0, -230.0, 36.0, 48.0}, {500.0, -240.0, 705.0, -140.0, 53.0, 38.0}, {-230.0, 95.0, -550.0, 240.0, 44.0, 44.0}, {-430.0, 195.0, -650.0, 320.0, 58.0, 29.0}, {180.0, 160.0, 535.0, 330.0, 45.0, 40.0}, {420.0, 275.0, 645.0, 420.0, 59.0, 30.0}, {-75.0, -445.0, -50.0, -725.0, 32.0, 36.0}, {90.0, -470.0, 165.0, -740.0, 29.0, 45.0}, {-255.0, 390.0, -270.0, 620.0, 27.0, 24.0}};

    private static double clamp(double v) { return Math.max(0.0, Math.min(1.0, v)); }
    /**
     * Smoothstep over the range lo..hi, clamped to 0..1; e.g. smooth(0, 1, 0.5) = 0.5 and
     * smooth(0, 1, 0.25) ≈ 0.156.
     */
    public static double smooth(double lo, double hi, double v) { double t = clamp((v - lo) / (hi - lo)); return t * t * (3.0 - 2.0 * t); }
    private static double mix(double from, double to, double t) { return from + (to - from) * t; }
    /**
     * Value noise: it bilinearly blends the hashes of the four surrounding integer corners with
     * smoothstep weights, so the output stays within the hash range.
     */
    public static double noise(double x, double z) { int ix = (int) Math.floor(x); int iz = (int) Math.floor(z); double a = smooth(0.0, 1.0, x - ix), b = smooth(0.0, 1.0, z - iz); return mix(mix(hash(ix, iz), hash(ix + 1, iz), a), mix(hash(ix, iz + 1), hash(ix + 1, iz + 1), a), b); }
    /**
     * The top 24 mixed bits are scaled to -1..1: a value of 0 gives -1 and 16777215 gives
     * 16777215/8388607.5 - 1 = 1.
     */
    private static double hash(int x, int z) { long h = (long) x * 7146057691288625177L ^ (long) z * -7046029254386353131L; h ^= h >>> 27; h *= -7723592293110705685L; return (double) ((h >>> 40) & 0xFFFFFFL) / 8_388_607.5 - 1.0; }

    public static double recess(double x, double z) {
        double result = 0.0;
        for (double[] valley : VALLEYS) {
            double dx = valley[2] - valley[0], dz = valley[3] - valley[1];
            // Projection of the point onto the valley segment, where 0 is the start and 1 is the
            // end.
            double raw = ((x - valley[0]) * dx + (z - valley[1]) * dz) / (dx * dx + dz * dz);
            // The sine bend shifts the centreline in x by up to 13 blocks, so valleys curve.
            double t = clamp(raw), bend = 13.0 * Math.sin(t * 4.0);
            double d = Math.hypot(x - valley[0] - dx * t - bend, z - valley[1] - dz * t);
            // Depth is full within 20% of the width and zero beyond the full width. It fades in
            // over the first 15% of the length and out over the last 14%. Overlapping valleys take
            // the maximum rather than adding up.
            result = Math.max(result, valley[5] * (1.0 - smooth(valley[4] * 0.2, valley[4], d)) * smooth(0.0, 0.15, t) * (1.0 - smooth(0.86, 1.0, t)));
        }
        return result;
    }

    private static double rock(double x, double z, double[] mass, int index) {
        double cs = Math.cos(mass[5]), sn = Math.sin(mass[5]), dx = x - mass[0], dz = z - mass[1];
        // Rotates by the mass angle and divides by the two scales into unit local coordinates.
        double u = (dx * cs + dz * sn) / mass[3], v = (-dx * sn + dz * cs) / mass[4];
        // Different weights per direction give an irregular, faceted outline instead of an
        // ellipse.
        double radius = Math.max(Math.max(u * 0.83, -u * 1.13), Math.max(Math.max(v * 0.91, -v * 1.21), Math.max((u + v) * 0.66, (-u - v) * 0.72)));
        double face = u + v * 0.4 > 0.0 ? 0.37 : 0.52;
        double lip = face + 0.24 + 0.1 * Math.sin(mass[5] + u - v);
        double crown = index < 2 ? 65.0 : 140.0;
        // The drop is piecewise linear in radius: the crown slope until the face, 300 per unit up
        // to the lip, then 92. E.g. radius 0.3 on a later mass with face 0.37 drops 0.3·140 = 42.
        double fall = radius < face ? radius * crown : radius < lip ? face * crown + (radius - face) * 300.0 : face * crown + (lip - face) * 300.0 + (radius - lip) * 92.0;
        // Raising the sine to the fourth power makes narrow grooves, which are faded out near the
        // centre.
        double groove = 9.0 * Math.pow(Math.max(0.0, Math.sin(u * 12.0 + v * 5.0 + index)), 4.0) * smooth(0.12, 0.5, radius);
        return mass[2] - fall - groove;
    }

    public static double top(double x, double z) {
        // The domain-warped coordinates feed only the rock masses, so ridges and plateaus stay
        // unwarped.
        double warpedX = x + 15.0 * noise(x / 150.0, z / 150.0), warpedZ = z + 17.0 * noise(x / 160.0 + 8.0, z / 160.0 - 3.0);
        double base = 123.0 + 17.0 * noise(x / 220.0, z / 220.0) + 12.0 * noise(x / 90.0 + 6.0, z / 90.0) + 0.009 * x - 0.009 * z, h = base;
        for (double[] ridge : RIDGES) {
            double dx = ridge[2] - ridge[0], dz = ridge[3] - ridge[1], raw = ((x - ridge[0]) * dx + (z - ridge[1]) * dz) / (dx * dx + dz * dz), t = clamp(raw);
            double d = Math.hypot(x - ridge[0] - dx * t, z - ridge[1] - dz * t) / ridge[6];
            // A ridge height interpolates along its length and falls by 110 for each ridge-width
            // unit of distance from the segment.
            h = Math.max(h, mix(ridge[4], ridge[5], t) - 110.0 * d);
        }
        for (int i = 0; i < MASSES.length; i++) h = Math.max(h, rock(warpedX, warpedZ, MASSES[i], i));
        if (z >= -65.0 && z <= 745.0) {
            // The ramp follows the path only for z from -65 to 745. Its width narrows from 125 to
            // 90 between z 300 and 745, and it sits 4 blocks below the path height on the
            // centreline.
            MassifShape.Path p = MassifShape.path(x, z); double w = 125.0 - 35.0 * smooth(300.0, 745.0, z);
            h = Math.max(h, p.y() - 4.0 - 105.0 * Math.pow(p.distance() / w, 1.18));
        }
        // Normalised elliptical distances from the two plateau centres; each plateau blends from
        // its own height back to the base between these distances.
        double w1 = Math.hypot((x + 435.0) / 150.0, (z + 270.0) / 110.0), e1 = Math.hypot((x - 440.0) / 145.0, (z - 100.0) / 115.0);
        h = Math.max(h, base + (168.0 - 0.025 * (x + 435.0) - base) * (1.0 - smooth(0.58, 1.05, w1)));
        h = Math.max(h, base + (156.0 + 0.035 * (z - 100.0) - base) * (1.0 - smooth(0.63, 1.08, e1)));
        return Math.max(86.0, h - recess(x, z) + 5.0 * noise(x / 31.0, z / 31.0) + 2.0 * noise(x / 12.0 + 3.0, z / 12.0));
    }

    private MassifLandforms() { }
}
