/*
 * Computes, per column, the top and bottom heights of a floating continent plus a signed coast
 * distance, returned as a Profile whose density method turns them into a clamped value for any y.
 * sample tests the column against the closed OUTLINE polygon. It builds the top from wave, ridge,
 * crown, plateau, stair and crack terms and the underside from root and pit terms, then thins both
 * toward the coast. Columns off the mainland may fall in one of two elliptical fragments instead.
 */
package dev.belnerix.sanctuary.continent;

/**
 * <p>Analytic shape of the continent, expressed as top and bottom surfaces
 * rather than a one-to-one height function.
 */
public final class ContinentShape {
    private static final double[][] OUTLINE = {
            {-480,-970},{-180,-900},{40,-940},{300,-790},{560,-830},{650,-600},
            {850,-540},{1020,-330},{870,-100},{700,-20},{910,170},{830,390},
            {630,420},{560,690},{300,760},{170,970},{-80,910},{-240,990},
            {-390,750},{-610,690},{-670,460},{-930,340},{-1060,90},{-920,-110},
            {-1030,-360},{-830,-450},{-790,-690},{-580,-710}
    };
    private static final double[][][] RIDGES = {
            {{-710,-610},{-490,-470},{-320,-280},{-180,-160}},
            {{600,-620},{430,-420},{290,-300},{160,-200}}
    };
    private static final double[][][] ROOTS = {
            {{-730,-430},{-490,-260},{-220,-140},{-30,-180}},
            {{-40,650},{80,400},{20,120},{-30,-180}},
            {{650,70},{430,-100},{210,-250},{-30,-180}}
    };
    /**
     * Each row holds centre x, centre z, full x width, full z depth and target top height.
     */
    private static final double[][] PLATEAUS = {
            {-570,-460,260,220,252},{500,-450,260,240,248},
            {-480,400,300,240,224},{440,440,300,260,222}
    };
    private static final double[][][] CRACKS = {
            {{860,-110},{710,-70},{560,10},{430,85}},
            {{-960,-330},{-800,-240},{-650,-130}}
    };

    public record Profile(double top, double bottom, double coast) {
        /**
         * The value is positive only where y lies between bottom and top and the column is inland,
         * and it reaches full strength 12 blocks in. For example, top 200, bottom 150, coast 100
         * and y 190 give min(8.3, 10/12) = 0.83.
         */
        public double density(int y) {
            double margin = Math.min(coast / 12, Math.min(top - y, y - bottom) / 12);
            return Math.max(-1, Math.min(1, margin));
        }
    }

    /**
     * Smoothstep with x clamped to the range a to b; smooth(0, 85, 42.5) gives 0.5.
     */
    public static double smooth(double a, double b, double x) {
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    private static double sq(double v) { return v * v; }

    private static double distance(double x, double z, double[] a, double[] b) {
        double vx = b[0] - a[0], vz = b[1] - a[1];
        double t = Math.max(0, Math.min(1, ((x - a[0]) * vx + (z - a[1]) * vz) / (vx * vx + vz * vz)));
        return Math.hypot(x - a[0] - t * vx, z - a[1] - t * vz);
    }

    private static double line(double x, double z, double[][] points) {
        double result = Double.MAX_VALUE;
        for (int i = 1; i < points.length; i++) result = Math.min(result, distance(x, z, points[i - 1], points[i]));
        return result;
    }

    private static double coast(double x, double z) {
        boolean inside = false;
        double nearest = Double.MAX_VALUE;
        // Each pass pairs a vertex with the previous one, so the edge from the last point back to
        // the first is included. The crossing test flips inside by even-odd ray casting, and the
        // sign of the nearest edge distance records the result.
        for (int index = 0, last = OUTLINE.length - 1; index < OUTLINE.length; last = index++) {
            double[] a = OUTLINE[last], b = OUTLINE[index];
            nearest = Math.min(nearest, distance(x, z, a, b));
            if (a[1] > z != b[1] > z && x < (b[0] - a[0]) * (z - a[1]) / (b[1] - a[1]) + a[0]) inside = !inside;
        }
        return inside ? nearest : -nearest;
    }

    public static Profile sample(double x, double z, double detail) {
        double noisyX = x + 13 * Math.sin(z / 110) + 12 * detail;
        double noisyZ = z + 11 * Math.sin(x / 135) - 9 * detail;
        double coastValue = coast(noisyX, noisyZ);
        double top = 214 + 15 * Math.sin(x / 320 + z / 500) + 9 * Math.cos(z / 240 - x / 510);
        top += 70 * Math.exp(-sq(line(x, z, RIDGES[0]) / 155));
        top += 58 * Math.exp(-sq(line(x, z, RIDGES[1]) / 135));

        // Power-4 superellipse distance around (0, -220) with radii 240 and 330; crown is 1 within
        // 0.65 of it and 0 beyond 1.9, pulling top toward about 327.
        double central = Math.pow(Math.pow(x / 240, 4) + Math.pow((z + 220) / 330, 4), .25);
        double crown = 1 - smooth(.65, 1.9, central);
        top = top * (1 - crown) + (327 + 2 * Math.sin(x / 70) * Math.cos(z / 110)) * crown;

        for (double[] plateau : PLATEAUS) {
            double shape = Math.max(Math.abs(x - plateau[0]) / (plateau[2] / 2),
                    Math.abs(z - plateau[1]) / (plateau[3] / 2));
            // The blend is full inside 0.7 of the half-size and gone past 1.7, and it is capped at
            // 0.88, so some of the underlying top still shows through.
            double mask = (1 - smooth(.7, 1.7, shape)) * .88;
            top = top * (1 - mask) + (plateau[4] + 2 * Math.sin(x / 90 + z / 130)) * mask;
        }

        // Within 30 blocks of a wavy axis near x = 0, and with z between -20 and 500, top is
        // pulled to a height falling linearly from 327 at z = -75 to 222 at z = 625; z = 275 gives
        // 274.5.
        double stairAxis = Math.abs(x - 18 * Math.sin(z / 170));
        double stairs = (1 - smooth(30, 95, stairAxis)) * smooth(-100, -20, z)
                * (1 - smooth(500, 650, z));
        top = top * (1 - stairs) + (327 - 105 * Math.max(0, Math.min(1, (z + 75) / 700))) * stairs;

        double cracks = 38 * Math.exp(-sq(line(x, z, CRACKS[0]) / 38))
                + 34 * Math.exp(-sq(line(x, z, CRACKS[1]) / 30));
        top -= cracks * (1 - crown * .9);
        top += detail * 5 * (1 - crown * .9) + 2 * Math.sin(x / 43) * Math.cos(z / 57) * (1 - crown * .9);

        double northRoot = 95 * Math.exp(-sq(line(x, z, ROOTS[0]) / 185));
        double radialRoot = 85 * Math.exp(-sq(line(x, z, ROOTS[2]) / 150));
        double tailRoot = 110 * Math.exp(-sq(line(x, z, ROOTS[1]) / 165));
        // Taking the maximum rather than the sum keeps overlapping roots from stacking deeper.
        double strongestRoot = Math.max(northRoot, Math.max(radialRoot, tailRoot));
        double bottom = 164 - strongestRoot - 9 * Math.sin(x / 140 + z / 170) + 7 * Math.cos(z / 99 - x / 165);
        bottom -= 40 * Math.exp(-(sq(x + 350) + sq(z + 180)) / sq(115));
        bottom -= 45 * Math.exp(-(sq(x - 60) + sq(z - 340)) / sq(105));
        bottom -= 34 * Math.exp(-(sq(x - 370) + sq(z + 100)) / sq(90));
        bottom += 3 * Math.sin(x / 17 + z / 23) + 4 * Math.sin(x / 39 - z / 27) + detail * 4;
        // Soft floor: eases the under-surface toward 36 instead of clamping it hard.
        bottom = 36 + 8 * Math.log1p(Math.exp((bottom - 36) / 8));

        // At or outside the coast landLift is 0, so top and bottom both collapse to top - 30 and
        // the column thins to nothing; full thickness returns 85 blocks inland.
        double landLift = smooth(0, 85, coastValue);
        double mid = top - 30;
        top = top * landLift + mid * (1 - landLift);
        bottom = bottom * landLift + mid * (1 - landLift);

        double plaza = 1 - smooth(8, 25, Math.max(Math.abs(x), Math.abs(z + 36)));
        top = top * (1 - plaza) + 322.5 * plaza;
        Profile result = new Profile(top, bottom, coastValue);
        if (coastValue > 0) return result;

        double[][] fragments = {{-1110,-480,36,55,188,110},{1070,290,48,70,194,94}};
        for (double[] fragment : fragments) {
            double radius = Math.sqrt(sq((x - fragment[0]) / fragment[2]) + sq((z - fragment[1]) / fragment[3]));
            double base = (1 - radius) * Math.min(fragment[2], fragment[3]);
            // The first fragment whose scaled radius is under 1.1 wins; rows are centre x, centre
            // z, x radius, z radius, top height and bottom height.
            if (radius < 1.1) {
                double blend = 1 - smooth(.65, 1.0, radius);
                double fragmentTop = fragment[4] - 8 * radius + detail * 2;
                double fragmentBottom = (fragment[4] - 8) * (1 - blend) + (fragment[5] + 18 * radius) * blend;
                // base is positive inside the ellipse and negative in the 1 to 1.1 ring, so that
                // ring samples as air; at the centre of the first fragment it is 36.
                coastValue = base;
                return new Profile(fragmentTop, fragmentBottom, coastValue);
            }
        }
        return result;
    }

    private ContinentShape() {}
}
