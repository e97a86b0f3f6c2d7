/*
 * Defines the landmass as a signed density field. sample gathers the per-column inputs: the
 * surface height from top, a jittered signed coastline distance, a shoulder level capped 36 below
 * the top, two fault coordinates and twelve root axes, one per segment of the three AXES chains.
 * Profile.density combines these for a given y and clamps the result to -1..1. top takes the mesh
 * height and blends it toward ContinentShape near the temple box, toward the APPROACH path and
 * toward a fixed landing height.
 */
package dev.belnerix.sanctuary.continent;

public final class LandformShape {
    private static final double[][][] AXES = {
            {{-750, -410, 105, 85}, {-590, -355, 66, 110}, {-440, -260, 24, 150}, {-250, -210, 46, 190}, {-130, -160, 52, 210}},
            {{0, 690, 90, 70}, {-25, 570, 50, 95}, {70, 410, 16, 125}, {45, 220, 45, 145}, {-20, 40, 42, 180}},
            {{720, 210, 118, 90}, {610, 180, 90, 90}, {470, 40, 56, 120}, {360, -75, 90, 120}, {180, -180, 65, 155}}
    };
    private static final double[] LEAN = {0.34, -0.40, 0.58};
    private static final double[][] APPROACH = {
            {0, -56, 322.5, 17}, {0, -36, 322.5, 18}, {-12, 50, 313, 11}, {20, 140, 298, 9},
            {18, 250, 270, 8}, {-15, 330, 251, 4}
    };

    public record Axis(double side, double along, double width, double low, double lean, double attenuation) {
        /**
         * Because shoulder - depth is y, this is y - low minus |shift| / sideScale of the
         * shoulder-to-low span. With shoulder 100, low 50, y 75 and no shift it gives 25; at
         * |shift| equal to sideScale it gives -25. Lean moves the centreline sideways with depth,
         * and the negative side narrows faster.
         */
        double field(double y, double shoulder) {
            double depth = shoulder - y;
            double shift = side - lean * depth;
            double sideScale = shift < 0 ? width * 0.7 : width * 1.25;
            return Math.min(attenuation, shoulder - low - depth - Math.abs(shift) / sideScale * (shoulder - low));
        }
    }

    public record Path(double distance, double y, double width) {}

    public record Profile(double x, double z, double top, double coast, double shoulder, double faultA,
                          double faultB, Axis[] roots, double detail) {
        public double density(int y) {
            double field = y - shoulder;
            for (Axis root : roots) field = Math.max(field, root.field(y, shoulder));
            // bed is a tilted plane. The ledge bands soften the coast cut to 0 or -1 instead of
            // -4, and edge pulls the coast inward by 0.11 per block below the shoulder.
            double bed = y + 0.065 * x - 0.035 * z;
            double ledge = bed > 110 && bed < 126 ? 0 : bed > 178 && bed < 194 ? -1 : -4;
            double edge = coast - Math.max(0, shoulder - y) * 0.11 + ledge;
            field = Math.min(field, Math.min(top - y, edge));
            // Each fault is negative only inside a slab about 23 or 18 wide that shifts with y,
            // below a height ceiling and within a z range; taking the minimum carves those slabs
            // out of the field.
            double east = Math.max(Math.abs(faultA + (160 - y) * 0.26) - 23,
                    Math.max(y - Math.min(224 - z * 0.035, top - 32), Math.max(-540 - z, z - 430)));
            double west = Math.max(Math.abs(faultB - (155 - y) * 0.19) - 18,
                    Math.max(y - Math.min(211 + z * 0.04, top - 32), Math.max(-310 - z, z - 430)));
            field = Math.min(field, Math.min(east, west));
            // Above zero nowhere below y 8; dividing by 10 gives a ten-block ramp before the
            // clamp.
            field = Math.min(field, y - 8);
            return Math.max(-1, Math.min(1, field / 10));
        }
    }

    public static double smooth(double a, double b, double v) {
        double t = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    private static double distance(double x, double z, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dz = b[1] - a[1];
        double t = clamp(((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz));
        return Math.hypot(x - a[0] - dx * t, z - a[1] - dz * t);
    }

    // Signed distance to the outline: positive inside, negative outside (even-odd test)
    public static double coast(double x, double z) {
        boolean inside = false;
        double d = 1.0e9;
        double[][] p = LandformMesh.OUTLINE;
        for (int i = 0, j = p.length - 1; i < p.length; j = i++) {
            double[] a = p[j];
            double[] b = p[i];
            d = Math.min(d, distance(x, z, a, b));
            if (a[1] > z != b[1] > z && x < (b[0] - a[0]) * (z - a[1]) / (b[1] - a[1]) + a[0]) inside = !inside;
        }
        return inside ? d : -d;
    }

    /**
     * Returns the distance to the nearest APPROACH segment, with y and width interpolated at the
     * closest point. For example, (0, -46) lies midway along the first segment, giving distance 0,
     * y 322.5 and width 17.5.
     */
    public static Path path(double x, double z) {
        double best = 1.0e9;
        double h = 322;
        double w = 0;
        for (int i = 1; i < APPROACH.length; i++) {
            double[] a = APPROACH[i - 1];
            double[] b = APPROACH[i];
            double dx = b[0] - a[0];
            double dz = b[1] - a[1];
            double t = clamp(((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz));
            double d = Math.hypot(x - a[0] - t * dx, z - a[1] - t * dz);
            if (d < best) {
                best = d;
                h = a[2] + (b[2] - a[2]) * t;
                w = a[3] + (b[3] - a[3]) * t;
            }
        }
        return new Path(best, h, w);
    }

    private static Axis axis(double x, double z, int index, int segment) {
        double[] a = AXES[index][segment];
        double[] b = AXES[index][segment + 1];
        double dx = b[0] - a[0];
        double dz = b[1] - a[1];
        double length = Math.hypot(dx, dz);
        // raw is the unclamped position along the segment, and attenuation subtracts how far the
        // point lies beyond either end, so roots fade past their endpoints; side is the signed
        // perpendicular offset.
        double raw = ((x - a[0]) * dx + (z - a[1]) * dz) / (length * length);
        double t = clamp(raw);
        double side = ((x - a[0]) * dz - (z - a[1]) * dx) / length;
        double width = a[3] + (b[3] - a[3]) * t;
        return new Axis(side, t, width, a[2] + (b[2] - a[2]) * t, LEAN[index],
                width * 0.65 - Math.abs(raw - t) * length);
    }

    public static double top(double x, double z, double detail) {
        double h = LandformMesh.height(x, z) + detail * 2.8;
        // Chebyshev distance outside the box x -92..92, z -348..-92; keep is 1 inside the box and
        // 0 beyond 40 blocks from it.
        double templeDistance = Math.max(Math.max(-92 - x, x - 92), Math.max(-348 - z, z + 92));
        double keep = 1 - smooth(0, 40, templeDistance);
        if (keep > 0) h = h * (1 - keep) + ContinentShape.sample(x, z, detail).top() * keep;
        if (z >= -65 && z <= 360) {
            Path path = path(x, z);
            // The path height applies fully within the path width, is gone 45 blocks beyond it,
            // and fades out between z 330 and 360.
            double blend = (1 - smooth(path.width(), path.width() + 45, path.distance()))
                    * (1 - smooth(330, 360, z));
            h = h * (1 - blend) + path.y() * blend;
        }
        // The landing is applied last so it overrides the other blends: a flat 322.5 within 8
        // blocks of (0, -36), released by 21 blocks.
        double landing = 1 - smooth(8, 21, Math.max(Math.abs(x), Math.abs(z + 36)));
        return h * (1 - landing) + 322.5 * landing;
    }

    public static Profile sample(double x, double z, double detail) {
        // Coast is read at an offset scaled by detail, so detail jitters the shoreline.
        double c = coast(x + detail * 3, z - detail * 2);
        double upper = top(x, z, detail);
        double shoulder = 92 + 0.018 * x + 0.010 * z + 0.058 * Math.abs(x + 70) + 0.035 * Math.abs(z + 150)
                + (1 - smooth(20, 220, c)) * 42 - 0.20 * (upper - 260);
        shoulder = Math.min(upper - 36, shoulder);
        return new Profile(x, z, upper, c, shoulder, x - 0.39 * z - 330, x + 0.65 * z + 475, new Axis[]{
                axis(x, z, 0, 0), axis(x, z, 0, 1), axis(x, z, 0, 2), axis(x, z, 0, 3),
                axis(x, z, 1, 0), axis(x, z, 1, 1), axis(x, z, 1, 2), axis(x, z, 1, 3),
                axis(x, z, 2, 0), axis(x, z, 2, 1), axis(x, z, 2, 2), axis(x, z, 2, 3)
        }, detail);
    }

    private LandformShape() {}
}
