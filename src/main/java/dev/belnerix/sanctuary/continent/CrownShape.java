/*
 * Computes a signed rock density for a floating landform from horizontal position and height.
 * sample builds one Profile per column from the coastline distance, a blended surface height, a
 * shoulder level and ten ridge axes, and Profile.density combines them for any y. Axis lobes are
 * merged with max, while the top cap, the coast edge, two fault cuts and a floor are applied with
 * min, so rock appears only where every limit allows it. The surface height in top eases a relief
 * value toward fixed heights over a plateau rectangle, along a polyline approach path and at a
 * small landing pad.
 */
package dev.belnerix.sanctuary.continent;

/** Deterministic upper-Olympus landform shape. */
public final class CrownShape {
    public record Axis(double side, double along, double width, double low, double lean, double attenuation) {
        /**
         * Measures how far y lies inside a lobe hanging below the shoulder. The lobe narrows with
         * depth and with sideways offset, and lean moves it sideways as it deepens. Attenuation
         * caps it and drops 0.24 per block of depth. The negative side is narrower (0.7 width)
         * than the positive side (1.25 width).
         */
        double field(double y, double shoulder) {
            // A shoulder at or below the axis floor disables the axis, since -10000 can never win
            // the max in density.
            if (shoulder <= low) return -10000.0;
            double depth = shoulder - y;
            double shift = side - lean * depth;
            double sideScale = shift < 0.0 ? width * 0.7 : width * 1.25;
            // Example: shoulder 150, low 100, width 100, lean 0, side 50, y 140 gives depth 10 and
            // 50 - 10 - 50/125*50 = 20, so the result is min(attenuation - 2.4, 20).
            return Math.min(attenuation - depth * 0.24,
                shoulder - low - depth - Math.abs(shift) / sideScale * (shoulder - low));
        }
    }

    /**
     * Nearest point on the approach path: the distance to it, the interpolated path height, and
     * the radius within which top fully flattens to that height.
     */
    public record Path(double distance, double y, double width) {}

    public record Profile(double x, double z, double top, double coast, double shoulder,
                          double faultA, double faultB, Axis[] roots, double detail) {
        /** Density at height y, clamped to [-1, 1]; positive is solid. */
        public double density(int y) {
            // Positive above the shoulder, so the base body is the band between shoulder and top,
            // and root lobes extend it downward.
            double field = y - shoulder;
            for (Axis root : roots) field = Math.max(field, root.field(y, shoulder));
            double bed = y + x * 0.065 - z * 0.035;
            // Bench bands along a tilted bedding plane.
            double ledge = bed > 110.0 && bed < 126.0 ? 0.0 : bed > 178.0 && bed < 194.0 ? -1.0 : -4.0;
            // The coast edge pulls inward 0.11 per block below the shoulder, tapering the
            // underside, and the ledge term shifts it by 0, -1 or -4.
            double edge = coast - Math.max(0.0, shoulder - y) * 0.11 + ledge;
            field = Math.min(field, Math.min(top - y, edge));
            // Each fault is a slanted slab, 23 or 18 blocks to either side of a plane that tilts
            // with y, bounded by a height cap and a z range; max makes it negative only inside all
            // three, and min carves it out.
            double east = Math.max(Math.abs(faultA + (160 - y) * 0.26) - 23.0,
                Math.max(y - Math.min(224.0 - z * 0.035, top - 32.0), Math.max(-540.0 - z, z - 430.0)));
            double west = Math.max(Math.abs(faultB - (155 - y) * 0.19) - 18.0,
                Math.max(y - Math.min(211.0 + z * 0.04, top - 32.0), Math.max(-310.0 - z, z - 430.0)));
            field = Math.min(field, Math.min(east, west));
            field = Math.min(field, y - 8); // open void below the floating continent
            // Dividing by 10 saturates the result once the field is 10 blocks into rock or air.
            return Math.max(-1.0, Math.min(1.0, field / 10.0));
        }
    }

    /**
     * Five polylines of three points each, stored as {x, z, low, width}; each polyline gives two
     * segments, ten roots in all.
     */
    private static final double[][][] AXES = {
        {{-85,-290,104,160},{-20,-210,16,195},{65,-130,88,170}},
        {{-660,-490,114,80},{-420,-320,45,120},{-210,-240,120,145}},
        {{80,-640,124,75},{220,-490,65,100},{180,-330,138,130}},
        {{-90,610,120,75},{-85,410,40,110},{-115,210,126,120}},
        {{760,310,128,65},{570,240,60,90},{310,30,138,130}}
    };
    private static final double[] LEAN = {0.18, -0.31, 0.42, -0.22, 0.5};
    /**
     * Approach path vertices as {x, z, height, width}, walked in order by path.
     */
    private static final double[][] APPROACH = {{0,-56,322.5,19},{0,-20,322.5,18},{60,80,298,16},
        {-10,160,265,18},{-130,260,225,22},{-90,390,185,18},{60,550,160,22},{80,720,135,12}};

    private CrownShape() {}

    public static double smooth(double a, double b, double v) {
        // Example: a = 0, b = 20, v = 10 gives t = 0.5 and a result of 0.5; v outside [a, b] gives
        // 0 or 1.
        double t = Math.max(0.0, Math.min(1.0, (v - a) / (b - a)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp(double v) { return Math.max(0.0, Math.min(1.0, v)); }

    private static double distance(double x, double z, double[] start, double[] end) {
        double dx = end[0] - start[0], dz = end[1] - start[1];
        // Clamping t makes points beyond either end measure to that endpoint.
        double t = clamp(((x - start[0]) * dx + (z - start[1]) * dz) / (dx * dx + dz * dz));
        return Math.hypot(x - start[0] - dx * t, z - start[1] - dz * t);
    }

    public static double coast(double x, double z) {
        // Signed distance to the outline: positive inside, negative outside.
        boolean inside = false; double d = 1.0e9;
        // Even-odd ray cast: each edge crossing the line through z to the right of x flips inside,
        // while d keeps the nearest edge distance.
        for (int i = 0, j = LandformMesh.OUTLINE.length - 1; i < LandformMesh.OUTLINE.length; j = i++) {
            double[] start = LandformMesh.OUTLINE[j], end = LandformMesh.OUTLINE[i];
            d = Math.min(d, distance(x, z, start, end));
            if ((start[1] > z) != (end[1] > z)
                && x < (end[0] - start[0]) * (z - start[1]) / (end[1] - start[1]) + start[0]) inside = !inside;
        }
        return inside ? d : -d;
    }

    public static Path path(double x, double z) {
        double best = 1.0e9, h = 322.0, w = 0.0;
        for (int i = 1; i < APPROACH.length; i++) {
            double[] a = APPROACH[i - 1], b = APPROACH[i];
            double dx = b[0] - a[0], dz = b[1] - a[1];
            double t = clamp(((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz));
            double d = Math.hypot(x - a[0] - t * dx, z - a[1] - t * dz);
            // Height and width are interpolated with the same t as the winning segment's closest
            // point.
            if (d < best) { best = d; h = a[2] + (b[2] - a[2]) * t; w = a[3] + (b[3] - a[3]) * t; }
        }
        return new Path(best, h, w);
    }

    private static Axis axis(double x, double z, int index, int segment) {
        double[] a = AXES[index][segment], b = AXES[index][segment + 1];
        double dx = b[0] - a[0], dz = b[1] - a[1], length = Math.hypot(dx, dz);
        // raw stays unclamped so that past an endpoint the attenuation falls by the overshoot
        // distance, rounding off segment ends; side is the signed perpendicular distance.
        double raw = ((x - a[0]) * dx + (z - a[1]) * dz) / (length * length);
        double t = clamp(raw), side = ((x - a[0]) * dz - (z - a[1]) * dx) / length;
        double width = a[3] + (b[3] - a[3]) * t;
        return new Axis(side, t, width, a[2] + (b[2] - a[2]) * t, LEAN[index],
            width * 0.65 - Math.abs(raw - t) * length);
    }

    public static double top(double x, double z, double detail) {
        double h = CrownRockwork.relief(x, z, LandformMesh.height(x, z)) + detail;
        // Box distance to x in [-90, 90], z in [-346, -100]; it is zero or negative inside, so
        // keep is 1 there and fades out over 20 blocks.
        double templeDistance = Math.max(Math.max(-90.0 - x, x - 90.0), Math.max(-346.0 - z, z + 100.0));
        double keep = 1.0 - smooth(0.0, 20.0, templeDistance);
        h = h * (1.0 - keep) + 322.5 * keep;
        // The path only applies in this z band, and the second smooth fades it out over the band's
        // last 25 blocks.
        if (z >= -65.0 && z <= 745.0) {
            var path = path(x, z);
            double blend = (1.0 - smooth(path.width(), path.width() + 16.0, path.distance()))
                * (1.0 - smooth(720.0, 745.0, z));
            h = h * (1.0 - blend) + path.y() * blend;
        }
        // A square pad centred on (0, -36) is held at 322.5 within 8 blocks and released by 21.
        double landing = 1.0 - smooth(8.0, 21.0,
            Math.max(Math.abs(x), Math.abs(z + 36.0)));
        return h * (1.0 - landing) + 322.5 * landing;
    }

    public static Profile sample(double x, double z, double detail) {
        // Offsetting the coast sample by detail makes the outline wobble.
        double c = coast(x + detail * 3.0, z - detail * 2.0);
        double upper = top(x, z, detail);
        // Rises with distance from x = -40 and z = -180, adds up to 26 near the coast fading out
        // by 180 blocks inland, and adds 0.26 per block of top above 220.
        double shoulder = 98.0 + x * 0.016 + z * 0.009 + Math.abs(x + 40.0) * 0.036
            + Math.abs(z + 180.0) * 0.020 + (1.0 - smooth(20.0, 180.0, c)) * 26.0
            + Math.max(0.0, upper - 220.0) * 0.26;
        // Keeps the shoulder at least 48 blocks below the top.
        shoulder = Math.min(upper - 48.0, shoulder);
        Axis[] roots = new Axis[10];
        int k = 0;
        for (int i = 0; i < AXES.length; i++)
            for (int j = 0; j < AXES[i].length - 1; j++) roots[k++] = axis(x, z, i, j);
        // faultA and faultB are signed offsets from two vertical planes that density tests for the
        // fault cuts.
        return new Profile(x, z, upper, c, shoulder, x - 0.39 * z - 330.0,
            x + 0.65 * z + 475.0, roots, detail);
    }
}
