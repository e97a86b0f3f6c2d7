/*
 * Gives the Alpine surface height for any x, z. top starts from a tilted, sine-rippled base and
 * raises it to the highest ridge segment or buttress. It then subtracts the deepest valley cut
 * from recess and floors the result on a gentle slope near 42.
 */
package dev.belnerix.sanctuary.continent;

/** Placed ridges, buttresses and valleys that give the Alpine surface height. */
public final class AlpineLandforms {
    /**
     * Rows are point chains {x, z, crest, width}; crest and width blend linearly along each
     * segment.
     */
    private static final double[][][] RIDGES = {{{-100,-350,330,120},{-220,-480,311,155},{-470,-640,258,210},{-730,-760,215,160},{-760,-890,164,100}},
        {{110,-340,316,95},{220,-470,295,105},{440,-620,247,145},{640,-680,215,125},{730,-580,165,100}},
        {{-130,-220,309,115},{-340,-245,270,140},{-610,-180,215,190},{-860,-340,199,120},{-1050,-410,137,90}},
        {{145,-180,298,120},{330,-110,244,150},{580,-240,230,150},{780,-390,188,105},{930,-420,145,80}},
        {{-125,-90,294,140},{-300,110,243,170},{-510,330,209,190},{-640,520,174,150},{-540,690,109,120}},
        {{130,-75,285,155},{330,120,232,195},{540,320,209,180},{730,420,159,130}},
        {{-130,220,230,120},{-270,430,196,150},{-190,650,156,170},{-80,820,100,100}},
        {{270,230,201,130},{320,470,184,150},{480,650,146,180},{530,740,105,100}},
        {{-570,-580,220,150},{-750,-490,190,160},{-940,-580,164,130}}};
    /**
     * Rows: start and end x, z, crest at each end, width, then the normalised distances where the
     * flat top and the slope end.
     */
    private static final double[][] BUTTRESSES = {{-80,-300,-280,-360,320,267,85,0.40,0.76},{75,-300,270,-350,320,244,72,0.58,0.80},
        {-85,-160,-300,-120,320,226,105,0.35,0.70},{82,-150,290,-45,320,214,93,0.52,0.75},
        {-60,-105,-220,70,320,242,95,0.44,0.82},{55,-105,190,110,320,237,75,0.30,0.66},{-55,-340,-170,-510,321,292,85,0.53,0.81}};
    /**
     * Rows: start and end x, z, reach, depth.
     */
    private static final double[][] VALLEYS = {{-230,-390,-620,-440,42,51},{-80,-475,-120,-770,49,64},{230,-300,590,-420,38,56},
        {-240,30,-690,70,52,70},{190,10,660,70,43,69},{-210,360,-470,650,40,44},{180,390,180,750,38,46}};

    private static double clamp(double value) { return Math.max(0, Math.min(1, value)); }
    private static double buttress(double x, double z, double base, double[] b) {
        double vx = b[2] - b[0], vz = b[3] - b[1], len = Math.hypot(vx, vz), raw = ((x - b[0]) * vx + (z - b[1]) * vz) / (len * len), t = clamp(raw);
        double side = ((x - b[0]) * vz - (z - b[1]) * vx) / len, bend = 18 * Math.sin(t * Math.PI), width = b[6] * (1 - 0.28 * t);
        // The centre line bows up to 18 blocks at mid-span, width narrows to 72% at the far end,
        // and the negative side is 0.85 as wide against 1.15 on the other.
        side -= bend; double d = Math.hypot(side / (width * (side < 0 ? 0.85 : 1.15)), Math.abs(raw - t) * len / width);
        // Section falls from 1 to 0.84 inside b[7] and linearly to 0.22 at b[8], then is shaped by
        // CrownShape.smooth out to 1.30; the first row at d 0.58 gives 0.53.
        double section = d < b[7] ? 1 - 0.16 * d / b[7] : (d < b[8] ? 0.84 - 0.62 * (d - b[7]) / (b[8] - b[7]) : 0.22 * (1 - CrownShape.smooth(b[8], 1.30, d)));
        double crest = b[4] + (b[5] - b[4]) * t; return base + Math.max(0, section) * (crest - base);
    }
    public static double recess(double x, double z) {
        // Valleys merge by maximum, so overlaps don't deepen; distance is measured from the
        // clamped point on each segment.
        double cut = 0; for (double[] v : VALLEYS) { double dx = v[2]-v[0], dz = v[3]-v[1], t = clamp(((x-v[0])*dx+(z-v[1])*dz)/(dx*dx+dz*dz)); double d = Math.hypot(x-v[0]-dx*t, z-v[1]-dz*t);
            cut = Math.max(cut, v[5] * (1 - CrownShape.smooth(v[4]*0.2, v[4], d)) * CrownShape.smooth(0,0.16,t) * (1 - CrownShape.smooth(0.83,1,t))); }
        return cut; }
    public static double top(double x, double z) {
        double base = 83 + 0.016 * x - 0.012 * z + 24 * Math.sin((x + 0.40 * z) / 280.0) + 18 * Math.sin((z - 0.25 * x) / 340.0), h = base;
        for (int ridgeIndex = 0; ridgeIndex < RIDGES.length; ridgeIndex++) for (int i = 1; i < RIDGES[ridgeIndex].length; i++) {
            double[] a = RIDGES[ridgeIndex][i-1], b = RIDGES[ridgeIndex][i]; double vx = b[0]-a[0], vz = b[1]-a[1], len = Math.hypot(vx,vz), raw=((x-a[0])*vx+(z-a[1])*vz)/(len*len), t=clamp(raw);
            double side=((x-a[0])*vz-(z-a[1])*vx)/len, width=a[3]+(b[3]-a[3])*t, across=Math.abs(side)/(width*(side<0?0.72:1.18)), end=Math.abs(raw-t)*len/width, distance=Math.hypot(across,end), crest=a[2]+(b[2]-a[2])*t;
            // At distance 0.5, exponent 0.68 gives a shape of about 0.38 and 1.55 about 0.66, so
            // ridge 4 keeps fuller flanks than ridge 1.
            double exponent = ridgeIndex == 1 ? 0.68 : (ridgeIndex == 4 ? 1.55 : (ridgeIndex == 2 ? 1.25 : 0.95)), shape=Math.max(0,1-Math.pow(distance,exponent)); h=Math.max(h, base+(crest-base)*shape); }
        for (double[] b : BUTTRESSES) h = Math.max(h, buttress(x,z,base,b));
        // Valleys are cut after every raise; at the origin the base is 83 and the floor 42.
        return Math.max(42 + 0.008*x - 0.006*z, h - recess(x,z)); }

    private AlpineLandforms() {}
}
