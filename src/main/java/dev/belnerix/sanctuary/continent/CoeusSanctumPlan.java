/*
 * Fixed geometry for the relocated Coeus sanctum: a wobbly elliptical island centred on X and Z, a
 * corridor running east to the pilgrimage junction, the rock top and underside heights, and the
 * walkway height toward the junction. The bounds and the membership tests all derive from the same
 * constants.
 */
package dev.belnerix.sanctuary.continent;

public final class CoeusSanctumPlan {
    public static final MassifShape.Waypoint JUNCTION = MassifShape.pilgrimageAt(0.60D);
    public static final int BRANCH_X = (int)Math.round(JUNCTION.x());
    public static final int Z = (int)Math.round(JUNCTION.z());
    public static final int LEGACY_X = -844;
    public static final int X = -492;
    /**
     * 352 blocks east, exactly 22 chunks.
     */
    public static final int SHIFT = X - LEGACY_X;
    public static final int FLOOR = 259;
    public static final int MIN_X = X - 74;
    public static final int MAX_X = BRANCH_X + 6;
    public static final int MIN_Z = Z - 66;
    public static final int MAX_Z = Z + 66;

    private CoeusSanctumPlan() {
    }

    /**
     * Height rises 0.25 per block west of BRANCH_X and is capped at +24 from 96 blocks out. Within
     * 24 blocks it blends linearly toward the local path height plus 0.5; at run 8, two thirds of
     * that difference is kept. The result is rounded down to the half-block.
     */
    public static double walk(int x, int z) {
        double run = Math.max(0, BRANCH_X - x);
        double h = Math.ceil(JUNCTION.y()) + Math.min(24.0D, run * 0.25D);
        if (run < 24.0D) {
            double local = MassifShape.path(x, z).y() + 0.5D;
            h += (local - Math.ceil(JUNCTION.y())) * (1.0D - run / 24.0D);
        }
        return Math.floor(h * 2.0D) / 2.0D;
    }

    public static double radius(int x, int z) {
        return radius(x, z, X);
    }

    /**
     * Elliptical distance with semi-axes 70 in x and 60 in z, divided by a small 5- and 9-lobe
     * wobble, so 1.0 traces a wavy rim; dx 70, dz 0 gives about 0.99.
     */
    public static double radius(int x, int z, int center) {
        double dx = x - center;
        double dz = z - Z;
        double angle = Math.atan2(dz, dx);
        return Math.hypot(dx / 70.0D, dz / 60.0D)
                / (1.0D + 0.025D * Math.sin(5.0D * angle) + 0.018D * Math.sin(9.0D * angle + 0.6D));
    }

    public static int rockTop(int x, int z) {
        return rockTop(x, z, X);
    }

    public static int rockTop(int x, int z, int center) {
        return 254 + (int)Math.floor(2.0D * (1.0D - radius(x, z, center))
                + MassifLandforms.noise(x / 13.0D, z / 13.0D));
    }

    public static int rockBottom(int x, int z) {
        return rockBottom(x, z, X);
    }

    /**
     * The underside drops from 177 at the centre to 245 at the rim and beyond, since r is clamped
     * to 1, plus noise.
     */
    public static int rockBottom(int x, int z, int center) {
        double r = radius(x, z, center);
        return 177 + (int)Math.floor(68.0D * Math.pow(Math.min(1.0D, r), 1.25D)
                + 5.0D * MassifLandforms.noise(x / 18.0D, z / 18.0D));
    }

    /**
     * The chunk overlaps the bounding box; chunks starting at or east of X+76 count only if they
     * overlap the corridor band Z±12.
     */
    public static boolean touches(int cx, int cz) {
        int x = cx * 16;
        int z = cz * 16;
        return x <= MAX_X && x + 15 >= MIN_X
                && z <= MAX_Z && z + 15 >= MIN_Z
                && (x < X + 76 || (z <= Z + 12 && z + 15 >= Z - 12));
    }

    public static boolean contains(int x, int z) {
        return radius(x, z) <= 1.0D || (x >= X + 42 && x <= MAX_X && Math.abs(z - Z) <= 11);
    }
}
