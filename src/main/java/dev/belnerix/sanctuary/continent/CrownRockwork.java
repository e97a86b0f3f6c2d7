/*
 * Adds authored landforms to a given base height for the crown: crests lift the surface to sloped
 * ridges, spurs pull it toward lower benches, and gullies cut channels. relief applies the three
 * tables in that order. The spur lift and gully cut are both scaled by protect, which is derived
 * from the distance outside a central rectangle. recess reports a separate gully mask with a wider
 * reach and no depth or end fade.
 */
package dev.belnerix.sanctuary.continent;

/**
 * <p>Authored crests, spurs and gullies layered over the crown's base height.
 */
public final class CrownRockwork {

    /**
     * Each row holds start x and z, end x and z, start and end heights, then half-widths for the
     * negative and positive sides of the axis.
     */
    private static final double[][] CRESTS = {
            { -125, -430, -185, -465, 356, 336, 55, 88 },
            { -250, -220, -305, -175, 342, 300, 60, 90 },
            { 190, -355, 260, -300, 333, 299, 53, 90 },
            { -290, -555, -340, -600, 300, 269, 42, 65 }
    };

    /**
     * Each row holds start x and z, end x and z, channel width and depth.
     */
    private static final double[][] GULLIES = {
            { -155, -375, -295, -410, 18, 22 },
            { -200, -320, -380, -260, 22, 32 },
            { -140, -155, -290, -40, 16, 26 },
            { 165, -270, 340, -175, 19, 30 },
            { 240, -390, 390, -440, 21, 25 },
            { -230, -485, -410, -565, 15, 24 },
            { -110, 90, -220, 200, 18, 25 },
            { 120, 90, 230, 200, 20, 28 },
            { -119, -270, -225, -275, 12, 34 },
            { -122, -191, -245, -165, 15, 38 },
            { -105, -110, -260, -45, 18, 32 },
            { 120, -274, 260, -275, 13, 40 },
            { 121, -191, 275, -140, 17, 36 },
            { 115, -115, 240, -10, 19, 31 },
            { -35, -364, -40, -515, 16, 36 },
            { 65, -365, 130, -500, 13, 31 },
            { -155, -385, -230, -510, 15, 28 },
            { -130, 40, -280, 95, 20, 33 },
            { 150, 70, 285, 160, 21, 35 }
    };

    /**
     * Each row holds start x and z, end x and z, start and end bench heights, and half-width.
     */
    private static final double[][] SPURS = {
            { -118, -300, -205, -320, 321, 265, 18 },
            { -125, -235, -215, -220, 316, 260, 24 },
            { -128, -155, -230, -105, 303, 245, 20 },
            { -110, -82, -205, 10, 296, 232, 23 },
            { 122, -310, 215, -330, 320, 274, 18 },
            { 125, -232, 238, -218, 313, 247, 22 },
            { 122, -150, 220, -80, 300, 239, 26 },
            { 112, -75, 220, 20, 286, 218, 21 },
            { -70, -365, -82, -465, 317, 280, 22 },
            { 28, -370, 72, -485, 311, 259, 28 },
            { 100, -360, 155, -455, 309, 270, 17 },
            { -200, -410, -305, -470, 310, 264, 19 },
            { -235, -250, -355, -310, 285, 216, 24 },
            { 210, -360, 340, -385, 282, 223, 27 },
            { -110, 115, -230, 155, 262, 205, 18 },
            { 85, 130, 180, 205, 251, 205, 24 }
    };

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    public static double protect(double x, double z) {
        // Signed distance outside the rectangle x -100..100, z -354..-82, taken as the largest of
        // the four edge offsets and negative inside.
        double d = Math.max(Math.max(-100 - x, x - 100), Math.max(-354 - z, z + 82));
        return MountainShape.smooth(0, 28, d);
    }

    /** Absolute top surface produced by the authored massifs. */
    public static double relief(double x, double z, double base) {
        double h = base;
        for (double[] crest : CRESTS) {
            double vx = crest[2] - crest[0], vz = crest[3] - crest[1];
            double length = Math.hypot(vx, vz);
            double raw = ((x - crest[0]) * vx + (z - crest[1]) * vz) / (length * length);
            double t = clamp(raw);
            double side = ((x - crest[0]) * vz - (z - crest[1]) * vx) / length;
            // Distance from the axis, scaled by the half-width of that side.
            double across = Math.abs(side) / (side < 0 ? crest[6] : crest[7]);
            // Distance past either end of the segment, zero between them, scaled by 0.8 of the
            // first half-width.
            double end = Math.abs(raw - t) * length / (crest[6] * .8);

            double valley = Math.max(across, end);
            double crestElevation = crest[4] + (crest[5] - crest[4]) * t;
            // Falls from the crest height by up to 155 blocks away from the axis.
            double contour = Math.max(0, 1 - Math.pow(valley, .72));
            // For valley 0.5 the factor is 0.5^0.72 ≈ 0.61, so the candidate sits about 94 below
            // the crest. Taking the maximum means crests only ever raise h.
            double candidate = crestElevation - (1 - contour) * 155;
            h = Math.max(h, candidate);
        }

        double inner = protect(x, z);
        for (double[] spur : SPURS) {
            double vx = spur[2] - spur[0], vz = spur[3] - spur[1];
            double length = Math.hypot(vx, vz);
            double raw = ((x - spur[0]) * vx + (z - spur[1]) * vz) / (length * length);
            double t = clamp(raw);
            double side = ((x - spur[0]) * vz - (z - spur[1]) * vx) / length;
            // The negative side is narrower (0.8 of the width) than the positive side (1.15).
            double across = Math.abs(side) / (spur[6] * (side < 0 ? .80 : 1.15));
            double end = Math.abs(raw - t) * length / (spur[6] * 1.15);

            // Raise the surface toward the spur, faded out inside the protected area.
            double traverse = Math.max(across, end);
            double local = (1 - MountainShape.smooth(.55, 1, traverse)) * inner;
            double bufferPlateau = spur[4] + (spur[5] - spur[4]) * t - 7 * across;

            // max(0, ...) means only a bench above h contributes, and the step is that gap times
            // local. Spurs run in order, so each sees the height left by earlier ones.
            h += Math.max(0, bufferPlateau - h) * local;
        }

        double recess = 0;

        // Gullies cut a channel that fades in and out along their length.
        for (double[] gully : GULLIES) {
            double vx = gully[2] - gully[0], vz = gully[3] - gully[1];
            double raw = ((x - gully[0]) * vx + (z - gully[1]) * vz) / (vx * vx + vz * vz);
            double t = clamp(raw);
            double distance = Math.hypot(x - gully[0] - t * vx, z - gully[1] - t * vz);
            // Maximum, not sum, so where gullies cross, only the strongest counts. The t factors
            // use MountainShape.smooth with edges 0 to 0.18 and 0.78 to 1 of the length.
            recess = Math.max(recess,
                    gully[5] * (1 - MountainShape.smooth(gully[4] * .42, gully[4], distance))
                            * MountainShape.smooth(0, .18, t) * (1 - MountainShape.smooth(.78, 1, t)));
        }
        // The cut is applied once, after all crests and spurs, scaled by protect.
        return h - recess * inner;
    }

    /**
     * Unlike relief, this mask ignores depth, has no factor along t, skips protect and uses edges
     * 0 and width + 8; the largest gully value wins.
     */
    public static double recess(double x, double z) {
        double result = 0;
        for (double[] gully : GULLIES) {
            double vx = gully[2] - gully[0], vz = gully[3] - gully[1];
            double t = clamp(((x - gully[0]) * vx + (z - gully[1]) * vz) / (vx * vx + vz * vz));
            result = Math.max(result, 1 - MountainShape.smooth(0, gully[4] + 8,
                    Math.hypot(x - gully[0] - t * vx, z - gully[1] - t * vz)));
        }
        return result;
    }

    private CrownRockwork() {
    }
}
