/*
 * Describes the massif as continuous functions of world coordinates. sample builds a Profile per
 * column from a noise-warped coast distance, a blended top height, a shoulder height and ten ridge
 * root axes. Profile.density then turns that column into a clamped solid-or-air value at any
 * height. The top height is the landform top plus detail, flattened over the temple pad, court and
 * home square and pulled onto the approach road, whose polyline also answers nearest-road and
 * fraction-along queries.
 */
package dev.belnerix.sanctuary.continent;

/** Continuous coordinate-function description of the massif. */
public final class MassifShape {
    public record Waypoint(double x, double z, double y) {}
    public record Path(double distance, double y, double width) {}
    public record Axis(double side, double along, double width, double low, double lean, double attenuation) {
        double field(double y, double shoulder) {
            // t runs from 0 at the shoulder to 1 at the floor height low, so the root narrows with
            // depth while its centre drifts by lean per block; e.g. width 200, shoulder 100, low
            // -100 and y 0 give t 0.5 and radius 100, and side 30 with lean 0.1 leaves offset 20,
            // so 80.
            double t = Math.max(0, Math.min(1, (shoulder - y) / (shoulder - low))), cx = side - lean * (shoulder - y), r = width * (1 - t);
            // Positive only above the floor, within the tapered half-width, and within the
            // attenuation budget, which loses half the width as t reaches 1.
            return Math.min(y - low, Math.min(r - Math.abs(cx), attenuation - t * width * 0.5));
        }
    }
    public record Profile(double x, double z, double top, double coast, double shoulder, double faultA, double faultB, Axis[] roots, double detail) {
        public double density(int y) {
            // Union of the shoulder and the ridge roots, clipped by the top surface, the coast and the floor.
            double denseField = y - shoulder;
            // Max forms the union: solid below the shoulder or inside any root.
            for (Axis root : roots) denseField = Math.max(denseField, root.field(y, shoulder));
            // Below height 105 the coast distance needed rises 0.2 per block, so y 55 needs 10
            // more, plus up to 3 blocks of sine wobble.
            double marine = Math.max(0, 105 - y), coastal = coast - marine * 0.2 + 3 * Math.sin((x * 0.7 + z) / 24.0);
            denseField = Math.min(denseField, Math.min(top - y, coastal));
            denseField = Math.min(denseField, y + 288);
            // Dividing by 10 and clamping saturates density to plus or minus 1 ten blocks from the
            // boundary.
            return Math.max(-1, Math.min(1, denseField / 10.0));
        }
    }

    /**
     * Cubic smoothstep: 0 at or below a, 1 at or above b, 0.5 midway.
     */
    public static double smooth(double a, double b, double v) { double t=Math.max(0,Math.min(1,(v-a)/(b-a))); return t*t*(3-2*t); }

    private static final double[][] OUTLINE = {
        {-360,-825},{-110,-790},{110,-820},{325,-720},{505,-710},{590,-565},{710,-425},
        {735,-190},{645,-45},{730,115},{690,325},{555,435},{490,610},{285,665},
        {115,820},{-70,785},{-165,660},{-355,695},{-500,570},{-555,420},{-690,285},
        {-755,85},{-690,-75},{-740,-275},{-720,-450},{-565,-560},{-535,-720}
    };

    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }

    private static double distance(double x, double z, double[] a, double[] b) {
        // Clamping t makes points beyond a segment end measure to that endpoint.
        double dx=b[0]-a[0], dz=b[1]-a[1], t=clamp(((x-a[0])*dx+(z-a[1])*dz)/(dx*dx+dz*dz));
        return Math.hypot(x-a[0]-dx*t, z-a[1]-dz*t);
    }

    /** Positive inside the massif, negative at sea: distance to the outline, signed by a crossing-count test. */
    public static double coast(double x, double z) {
        boolean inside=false; double nearest=1e9;
        for (int i=0,j=OUTLINE.length-1;i<OUTLINE.length;j=i++) {
            double[] a=OUTLINE[j], b=OUTLINE[i];
            nearest=Math.min(nearest, distance(x,z,a,b));
            // Even-odd test; j trails i, so the last pair closes the outline back to the first
            // vertex.
            if ((a[1]>z)!=(b[1]>z) && x<(b[0]-a[0])*(z-a[1])/(b[1]-a[1])+a[0]) inside=!inside;
        }
        return inside?nearest:-nearest;
    }

    /** Approach path waypoints: x, z, height, width. */
    private static final double[][] APPROACH = {
        {0,-56,322.5,19},{0,-20,322.5,18},{60,80,298,16},{-10,160,265,18},{-130,260,225,22},
        {-90,390,185,18},{60,550,160,22},{80,720,135,12}
    };
    /** Point at the given fraction of the approach length, measured from its far end back toward its start. */
    public static Waypoint pilgrimageAt(double fraction) {
        double total = 0;
        for (int i = 1; i < APPROACH.length; i++) total += Math.hypot(APPROACH[i][0] - APPROACH[i - 1][0], APPROACH[i][1] - APPROACH[i - 1][1]);
        double remaining = Math.max(0, Math.min(1, fraction)) * total;
        // Walks from the last waypoint backward, so fraction 0 gives (80, 720, height 135) and
        // fraction 1 the first waypoint.
        for (int i = APPROACH.length - 1; i > 0; i--) {
            double[] a = APPROACH[i], b = APPROACH[i - 1];
            double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
            if (remaining <= length) {
                double t = remaining / length;
                return new Waypoint(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t);
            }
            remaining -= length;
        }
        return new Waypoint(APPROACH[0][0], APPROACH[0][1], APPROACH[0][2]);
    }

    public static Path path(double x, double z) {
        double best=1e9, height=322, width=0;
        for (int i=1;i<APPROACH.length;i++) {
            double[] a=APPROACH[i-1], b=APPROACH[i];
            double dx=b[0]-a[0], dz=b[1]-a[1], t=clamp(((x-a[0])*dx+(z-a[1])*dz)/(dx*dx+dz*dz));
            double d=Math.hypot(x-a[0]-t*dx, z-a[1]-t*dz);
            // Height and width are interpolated at the projected point on the nearest segment.
            if (d<best) { best=d; height=a[2]+(b[2]-a[2])*t; width=a[3]+(b[3]-a[3])*t; }
        }
        return new Path(best, height, width);
    }

    /** Five ridge families of three points each: x, z, floor height, width. */
    private static final double[][][] AXES = {
        {{-80,-330,-150,205},{-15,-225,-260,245},{80,-105,-110,195}},
        {{-510,-380,-180,105},{-370,-250,-75,145},{-205,-185,35,175}},
        {{135,-665,-130,95},{280,-490,-210,130},{195,-325,28,155}},
        {{-95,605,-220,90},{-115,420,-95,130},{-95,205,36,160}},
        {{570,310,-200,80},{420,210,-85,120},{235,45,42,150}}
    };
    private static final double[] LEAN = {0.08,-0.13,0.18,-0.1,0.16};
    /** Projects the column onto one ridge segment, interpolating its width and floor along the segment. */
    private static Axis axis(double x, double z, int id, int segment) {
        double[] from=AXES[id][segment], to=AXES[id][segment+1];
        double dx=to[0]-from[0], dz=to[1]-from[1], length=Math.hypot(dx, dz);
        // raw is the unclamped fraction along the segment; side is the signed perpendicular
        // distance from the axis line.
        double raw=((x-from[0])*dx+(z-from[1])*dz)/(length*length), t=clamp(raw), side=((x-from[0])*dz-(z-from[1])*dx)/length;
        double width=from[3]+(to[3]-from[3])*t;
        // Attenuation starts at 0.65 of the width and falls one per block past either end; raw 1.2
        // on a 100-block segment costs 20.
        return new Axis(side, t, width, from[2]+(to[2]-from[2])*t, LEAN[id], width*0.65-Math.abs(raw-t)*length);
    }

    public static double top(double x, double z, double detail) {
        double h=MassifLandforms.top(x,z)+detail;
        // Flatten the temple pad to the summit height.
        double templeOrigin=Math.max(Math.max(-90-x, x-90), Math.max(-346-z, z+100));
        double keep=1-smooth(0,20,templeOrigin); h=h*(1-keep)+322.5*keep;
        // Full road within the path width, fading over 16 more blocks and out between z 720 and
        // 745.
        if (z>=-65&&z<=745) { Path p=path(x,z); double road=(1-smooth(p.width(),p.width()+16,p.distance()))*(1-smooth(720,745,z));
            h=h*(1-road)+p.y()*road; }
        // Level the court to the summit height as well.
        double court=(1-smooth(33,65,Math.abs(x)))*smooth(-116,-100,z)*(1-smooth(-34,-18,z)); h=h*(1-court)+322.5*court;
        // Square of half-size 8 around (0, -36), fading out by 21.
        double home=1-smooth(8,21,Math.max(Math.abs(x), Math.abs(z+36)));
        return h*(1-home)+322.5*home;
    }

    public static Profile sample(double x, double z, double detail) {
        double warpedX = x + 11 * MassifLandforms.noise(x / 67.0, z / 67.0);
        double warpedZ = z + 13 * MassifLandforms.noise(x / 73.0 + 7.0, z / 73.0);
        double coast = coast(warpedX, warpedZ), top = top(x, z, detail);
        // Shoulder rises 28 as coast distance reaches 150, plus two noise terms, then stays at
        // least 27 below top.
        double bench = 72 + 28 * smooth(0, 150, coast) + 10 * MassifLandforms.noise(x / 140.0, z / 140.0) + 7 * MassifLandforms.noise(x / 48.0 + 4, z / 48.0);
        bench = Math.min(top - 27, bench);
        // Three points per family give two segments each, filled in family order.
        Axis[] roots = new Axis[2 * AXES.length];
        int next = 0;
        for (int family = 0; family < AXES.length; family++)
            for (int segment = 0; segment < AXES[family].length - 1; segment++) roots[next++] = axis(x, z, family, segment);
        return new Profile(x, z, top, coast, bench, 0, 0, roots, detail);
    }

    private MassifShape() {}
}
