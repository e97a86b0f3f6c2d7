/*
 * Models a mountain landmass as a density value per block, computed one column at a time. sample
 * gathers the column's inputs into a Profile: a signed coast distance from the LandformMesh
 * outline, a top height flattened toward 322.5 around fixed spots and along the APPROACH polyline,
 * a shoulder height, two fault-plane values and ten Axis ridges from AXES. Profile.density(y) then
 * joins these with max and cuts with min. Only static tables are read, and no state survives a
 * call.
 */
package dev.belnerix.sanctuary.continent;

public final class MountainShape {
    public record Axis(double side, double along, double width, double low, double lean, double attenuation) {
        /**
         * Ridge value at height y peaks at shoulder minus low on the axis at shoulder height,
         * falls one unit per block of depth and with the scaled side offset, and is capped by
         * attenuation. For example, side 0, y at the shoulder, shoulder 130 and low 104 give 26.
         */
        double field(double y, double shoulder) {
            // -10000 makes a ridge whose low is not below the shoulder lose every max in
            // Profile.density.
            if (shoulder <= low) return -10000;
            double depth = shoulder - y;
            double shift = side - lean * depth;
            // Lean moves the ridge sideways as depth grows, and a negative shift uses the narrower
            // 0.7 scale, so the two flanks fall off at different rates.
            double sideScale = shift < 0 ? width * 0.7 : width * 1.25;
            return Math.min(attenuation,
                    shoulder - low - depth - Math.abs(shift) / sideScale * (shoulder - low));
        }
    }

    public record Path(double distance, double y, double width) {}

    public record Profile(double x, double z, double top, double coast, double shoulder,
                          double faultA, double faultB, Axis[] roots, double detail) {
        public double density(int y) {
            double field = y - shoulder;
            for (Axis root : roots) field = Math.max(field, root.field(y, shoulder));
            double bed = y + 0.065 * x - 0.035 * z;
            double ledge = bed > 110 && bed < 126 ? 0 : bed > 178 && bed < 194 ? -1 : -4;
            // The coast distance shrinks by 0.11 per block below the shoulder, so the land narrows
            // with depth.
            double edge = coast - Math.max(0, shoulder - y) * 0.11 + ledge;
            field = Math.min(field, Math.min(top - y, edge));
            // Each fault term is the max of a distance from a y-tilted plane minus a half-width
            // (23 east, 18 west), the height above a ceiling no higher than top minus 32, and the
            // distance outside a z range; it is negative only where all three hold, so the
            // following min carves there.
            double east = Math.max(Math.abs(faultA + (160 - y) * 0.26) - 23,
                    Math.max(y - Math.min(224 - z * 0.035, top - 32),
                            Math.max(-540 - z, z - 430)));
            double west = Math.max(Math.abs(faultB - (155 - y) * 0.19) - 18,
                    Math.max(y - Math.min(211 + z * 0.04, top - 32),
                            Math.max(-310 - z, z - 430)));
            field = Math.min(field, Math.min(east, west));
            field = Math.min(field, y - 8);
            // A field of 5 maps to 0.5, and anything beyond ±10 saturates at ±1.
            return Math.max(-1, Math.min(1, field / 10));
        }
    }

    private static final double[][][] AXES = {
        {{-85, -290, 104, 160}, {-20, -210, 16, 195}, {65, -130, 88, 170}},
        {{-660, -490, 114, 80}, {-420, -320, 45, 120}, {-210, -240, 120, 145}},
        {{80, -640, 124, 75}, {220, -490, 65, 100}, {180, -330, 138, 130}},
        {{-90, 610, 120, 75}, {-85, 410, 40, 110}, {-115, 210, 126, 120}},
        {{760, 310, 128, 65}, {570, 240, 60, 90}, {310, 30, 138, 130}}
    };

    private static final double[] LEAN = {0.18, -0.31, 0.42, -0.22, 0.5};

    private static final double[][] APPROACH = {
        {0, -56, 322.5, 19}, {0, -36, 322.5, 18}, {60, 80, 298, 16},
        {-10, 160, 265, 18}, {-130, 260, 225, 22}, {-90, 390, 185, 18},
        {60, 550, 160, 22}, {80, 720, 135, 12}
    };

    public static double smooth(double a, double b, double v) {
        // Smoothstep: with a 0 and b 20, v 10 gives t 0.5 and a result of 0.5, and v outside a..b
        // gives 0 or 1. a and b must differ.
        double t = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }

    private static double distance(double x, double z, double[] a, double[] b) {
        double dx = b[0] - a[0], dz = b[1] - a[1];
        double t = clamp(((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz));
        return Math.hypot(x - a[0] - dx * t, z - a[1] - dz * t);
    }

    // Signed distance to the outline: positive inside, negative outside.
    public static double coast(double x, double z) {
        boolean inside = false;
        double d = 1_000_000_000;
        double[][] p = LandformMesh.OUTLINE;
        for (int i = 0, j = p.length - 1; i < p.length; j = i++) {
            double[] a = p[j], b = p[i];
            d = Math.min(d, distance(x, z, a, b));
            // Even-odd ray test: an edge that straddles z and crosses to the right of x flips
            // inside, and j trailing i makes the first pass use the closing edge.
            if (a[1] > z != b[1] > z && x < (b[0] - a[0]) * (z - a[1]) / (b[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        return inside ? d : -d;
    }

    public static Path path(double x, double z) {
        double best = 1_000_000_000, h = 322, w = 0;
        for (int i = 1; i < APPROACH.length; i++) {
            double[] a = APPROACH[i - 1], b = APPROACH[i];
            double dx = b[0] - a[0], dz = b[1] - a[1];
            double t = clamp(((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz));
            double d = Math.hypot(x - a[0] - t * dx, z - a[1] - t * dz);
            if (d < best) {
                best = d;
                // The nearest segment wins, and on ties the earlier one stays. For example, (0,
                // -46) projects to t 0.5 on the first segment, giving distance 0, y 322.5 and
                // width 18.5.
                h = a[2] + (b[2] - a[2]) * t;
                w = a[3] + (b[3] - a[3]) * t;
            }
        }
        return new Path(best, h, w);
    }

    private static Axis axis(double x, double z, int index, int segment) {
        double[] a = AXES[index][segment], b = AXES[index][segment + 1];
        double dx = b[0] - a[0], dz = b[1] - a[1];
        double length = Math.hypot(dx, dz);
        // AXES rows hold x, z, low and width. raw stays unclamped so attenuation shrinks by the
        // distance past either end: raw 1.2 on a 100-long segment lowers it by 20.
        double raw = ((x - a[0]) * dx + (z - a[1]) * dz) / (length * length);
        double t = clamp(raw);
        // Cross product over length gives a signed perpendicular distance whose sign marks the
        // side.
        double side = ((x - a[0]) * dz - (z - a[1]) * dx) / length;
        double width = a[3] + (b[3] - a[3]) * t;
        return new Axis(side, t, width, a[2] + (b[2] - a[2]) * t, LEAN[index], width * 0.65 - Math.abs(raw - t) * length);
    }

    public static double top(double x, double z, double detail) {
        double h = LandformMesh.height(x, z) + detail;
        // Distance outside the rectangle x -90..90, z -346..-100. keep is 1 inside it and 0 from
        // 20 blocks out.
        double templeDistance = Math.max(Math.max(-90 - x, x - 90), Math.max(-346 - z, z + 100));
        double keep = 1 - smooth(0, 20, templeDistance);
        h = h * (1 - keep) + 322.5 * keep;

        if (z >= -65 && z <= 745) {
            Path path = path(x, z);
            // Blend is 1 within the path width and fades over the next 16 blocks, so width 18 at
            // distance 26 gives 0.5. It also fades out between z 720 and 745.
            double blend = (1 - smooth(path.width(), path.width() + 16, path.distance()))
                    * (1 - smooth(720, 745, z));
            h = h * (1 - blend) + path.y() * blend;
        }

        // Flattens fully to 322.5 within 8 blocks of (0, -36) in the larger-axis distance, with no
        // effect beyond 21.
        double landing = 1 - smooth(8, 21, Math.max(Math.abs(x), Math.abs(z + 36)));
        return h * (1 - landing) + 322.5 * landing;
    }

    public static Profile sample(double x, double z, double detail) {
        double c = coast(x + detail * 3, z - detail * 2);
        double upper = top(x, z, detail);
        // Shoulder rises with distance from x -40 and z -180. It gains 26 where the coast distance
        // is 20 or less, fading to nothing at 180, plus 0.26 per block that top exceeds 220.
        double shoulder = 98 + 0.016 * x + 0.009 * z + 0.036 * Math.abs(x + 40)
                + 0.02 * Math.abs(z + 180) + (1 - smooth(20, 180, c)) * 26
                + 0.26 * Math.max(0, upper - 220);
        shoulder = Math.min(upper - 48, shoulder);

        // Five polylines of three points give two segments each, which fills exactly ten slots.
        Axis[] roots = new Axis[10];
        int k = 0;
        for (int i = 0; i < AXES.length; i++) {
            for (int j = 0; j < AXES[i].length - 1; j++) roots[k++] = axis(x, z, i, j);
        }
        return new Profile(x, z, upper, c, shoulder, x - 0.39 * z - 330, x + 0.65 * z + 475, roots, detail);
    }

    private MountainShape() {}
}
