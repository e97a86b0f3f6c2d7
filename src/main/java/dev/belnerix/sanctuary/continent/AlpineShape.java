/*
 * Models a mountain mass as a signed field sampled per column and height. The sample method builds
 * a Profile from a warped signed coastline distance, a top height and a shoulder height below it,
 * plus one Axis for each consecutive pair of points in AXES. The top height comes from
 * AlpineLandforms, then blends toward 322.5 in a temple rectangle, along the APPROACH polyline and
 * on a square landing. Profile.density then combines the shoulder, the axis ridges, the coast
 * edge, two tilted fault cuts and a floor, and clamps the result to [-1, 1].
 */
package dev.belnerix.sanctuary.continent;

public final class AlpineShape {
    private static final double[][][] AXES = {
        {{-85, -290, 104, 160}, {-20, -210, 16, 195}, {65, -130, 88, 170}},
        {{-660, -490, 114, 80}, {-420, -320, 45, 120}, {-210, -240, 120, 145}},
        {{80, -640, 124, 75}, {220, -490, 65, 100}, {180, -330, 138, 130}},
        {{-90, 610, 120, 75}, {-85, 410, 40, 110}, {-115, 210, 126, 120}},
        {{760, 310, 128, 65}, {570, 240, 60, 90}, {310, 30, 138, 130}}
    };
    private static final double[] LEAN = {0.18, -0.31, 0.42, -0.22, 0.50};
    private static final double[][] APPROACH = {
        {0, -56, 322.5, 19}, {0, -20, 322.5, 18}, {60, 80, 298, 16},
        {-10, 160, 265, 18}, {-130, 260, 225, 22}, {-90, 390, 185, 18},
        {60, 550, 160, 22}, {80, 720, 135, 12}
    };

    /**
     * The side value is a signed perpendicular offset. The field leans with depth and spreads 0.70
     * width on the negative side but 1.25 width on the positive side. Example: shoulder 200, low
     * 100, y 150, side 0, lean 0, attenuation 65 gives min(65 - 12, 200 - 100 - 50 - 0) = 50.
     */
    public record Axis(double side, double along, double width, double low, double lean, double attenuation) {
        double field(double y, double shoulder) {
            // Returning -10000 makes this axis lose every max taken in Profile.density.
            if (shoulder <= low) return -10000;
            double depth = shoulder - y;
            double shift = side - lean * depth;
            double sideScale = shift < 0 ? width * 0.70 : width * 1.25;
            return Math.min(attenuation - depth * 0.24, shoulder - low - depth - Math.pow(Math.abs(shift) / sideScale, 0.65 + Math.abs(lean)) * (shoulder - low));
        }
    }
    public record Path(double distance, double y, double width) {}
    public record Profile(double x, double z, double top, double coast, double shoulder,
                          double faultA, double faultB, Axis[] roots, double detail) {
        /**
         * The field is positive between the shoulder and the top, and the axes raise it below the
         * shoulder. The edge shrinks by 0.11 per block of depth below the shoulder, so the sides
         * narrow downward. The east and west terms are box distances that are negative only inside
         * a tilted band under a height cap and within a z range. Taking the min with them carves
         * slots there. Dividing by 10 makes any field beyond ±10 saturate, so 25 gives 1.
         */
        public double density(int y) {
            double field = y - shoulder;
            for (Axis root : roots) field = Math.max(field, root.field(y, shoulder));
            double bed = y + x * 0.065 - z * 0.035;
            double ledge = -3 - 5 * Math.sin((x + z * 0.7) / 81) * Math.sin(bed / 27);
            double edge = coast - Math.max(0, shoulder - y) * 0.11 + ledge;
            field = Math.min(field, Math.min(top - y, edge));
            double east = Math.max(Math.abs(faultA + (160 - y) * 0.26) - 23, Math.max(y - Math.min(224 - z * 0.035, top - 32), Math.max(-540 - z, z - 430)));
            double west = Math.max(Math.abs(faultB - (155 - y) * 0.19) - 18, Math.max(y - Math.min(211 + z * 0.04, top - 32), Math.max(-310 - z, z - 430)));
            field = Math.min(field, Math.min(east, west));
            field = Math.min(field, y - 8);
            return Math.max(-1, Math.min(1, field / 10.0));
        }
    }

    public static double smooth(double a, double b, double v) {
        double t = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }
    private static double distance(double x, double z, double[] a, double[] b) {
        double dx = b[0] - a[0], dz = b[1] - a[1];
        // This clamps the projection to the segment so that points past either end measure to the
        // nearest endpoint.
        double t = clamp(((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz));
        return Math.hypot(x - a[0] - dx * t, z - a[1] - dz * t);
    }

    /**
     * Uses an even-odd ray crossing test for the inside check and the nearest outline segment for
     * the magnitude. The result is positive inside and negative outside. An empty OUTLINE returns
     * -1e9.
     */
    public static double coast(double x, double z) {
        boolean inside = false; double nearest = 1e9;
        for (int i = 0, j = LandformMesh.OUTLINE.length - 1; i < LandformMesh.OUTLINE.length; j = i++) {
            double[] a = LandformMesh.OUTLINE[j]; double[] b = LandformMesh.OUTLINE[i];
            nearest = Math.min(nearest, distance(x, z, a, b));
            if (((a[1] > z) != (b[1] > z)) && (x < (b[0] - a[0]) * (z - a[1]) / (b[1] - a[1]) + a[0])) inside = !inside;
        }
        return inside ? nearest : -nearest;
    }

    /**
     * Finds the nearest APPROACH segment and interpolates its height and width at the projected
     * point. Example: (0, -38) projects to t 0.5 on the first segment, giving distance 0, y 322.5
     * and width 18.5.
     */
    public static Path path(double x, double z) {
        double best = 1e9, y = 322, width = 0;
        for (int i = 1; i < APPROACH.length; i++) {
            double[] a = APPROACH[i - 1], b = APPROACH[i];
            double dx = b[0] - a[0], dz = b[1] - a[1];
            double t = clamp(((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz));
            double d = Math.hypot(x - a[0] - t * dx, z - a[1] - t * dz);
            if (d < best) { best = d; y = a[2] + (b[2] - a[2]) * t; width = a[3] + (b[3] - a[3]) * t; }
        }
        return new Path(best, y, width);
    }

    private static Axis axis(double x, double z, int index, int segment) {
        double[] a = AXES[index][segment], b = AXES[index][segment + 1];
        double dx = b[0] - a[0], dz = b[1] - a[1], length = Math.hypot(dx, dz);
        // Here raw is left unclamped, so |raw - t| * length is the distance past a segment end,
        // which lowers the attenuation and tapers the ridge beyond its endpoints.
        double raw = ((x - a[0]) * dx + (z - a[1]) * dz) / (length * length);
        double t = clamp(raw);
        double side = ((x - a[0]) * dz - (z - a[1]) * dx) / length;
        double width = a[3] + (b[3] - a[3]) * t;
        return new Axis(side, t, width, a[2] + (b[2] - a[2]) * t, LEAN[index], width * 0.65 - Math.abs(raw - t) * length);
    }

    public static double top(double x, double z, double detail) {
        double h = AlpineLandforms.top(x, z) + detail;
        // The temple area blends to the summit height.
        double templeDistance = Math.max(Math.max(-90 - x, x - 90), Math.max(-346 - z, z + 100));
        // This is negative inside x in [-90, 90] and z in [-346, -100], so keep is 1 there and
        // fades to 0 twenty blocks out. Example: smooth(0, 20, 10) gives 0.5.
        double keep = 1 - smooth(0, 20, templeDistance);
        h = h * (1 - keep) + 322.5 * keep;
        if (z >= -65 && z <= 745) {
            Path path = path(x, z);
            // The blend is full within the path width, fades over 16 more blocks and fades out
            // again between z 720 and 745.
            double blend = (1 - smooth(path.width(), path.width() + 16, path.distance())) * (1 - smooth(720, 745, z));
            h = h * (1 - blend) + path.y() * blend;
        }
        // This box distance is centred on (0, -36), so the height is pinned within 8 blocks and
        // released by 21.
        double landing = 1 - smooth(8, 21, Math.max(Math.abs(x), Math.abs(z + 36)));
        return h * (1 - landing) + 322.5 * landing;
    }

    public static Profile sample(double x, double z, double detail) {
        double coastline = coast(
            x + 24 * Math.sin(z / 115) + 13 * Math.sin((x + z) / 71),
            z + 22 * Math.sin(x / 137) - 16 * Math.sin((x - z) / 93)
        );
        double upper = top(x, z, detail);
        // Thickness grows by 0.23 per block of top above 120, plus two slow waves. The shoulder
        // never drops below 18.
        double thickness = 52 + 0.23 * Math.max(0, upper - 120) + 19 * Math.sin((x + z * 0.35) / 210) + 13 * Math.sin((z - x * 0.30) / 175);
        double shoulder = Math.max(18, upper - thickness);
        // Ten slots equal 5 axes times 2 segments, which holds only while each AXES row keeps
        // three points.
        Axis[] roots = new Axis[10];
        int index = 0;
        for (int i = 0; i < AXES.length; i++) for (int j = 0; j < AXES[i].length - 1; j++) roots[index++] = axis(x, z, i, j);
        return new Profile(x, z, upper, coastline, shoulder, x - z * 0.39 - 330, x + z * 0.65 + 475, roots, detail);
    }
    private AlpineShape() {}
}
