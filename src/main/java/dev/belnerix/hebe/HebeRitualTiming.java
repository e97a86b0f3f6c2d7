package dev.belnerix.hebe;

/** Maps real ritual ticks onto the visual timeline by piecewise-linear interpolation. */
public final class HebeRitualTiming {
    /**
     * The REAL and VISUAL breakpoints pair by index, and REAL must rise strictly. For example,
     * tick 90 maps to 20 + 60×40/120 = 40.
     */
    public static final int RETURN = 280, END = 292; private static final int[] REAL = {0, 30, 150, 190, 230, 280, 292}, VISUAL = {0, 20, 60, 100, 132, 160, 172};
    /**
     * Past END the visual time runs one to one from 172.
     */
    public static double visual(double tick){for(int i=1;i<REAL.length;i++)if(tick<REAL[i])return VISUAL[i-1]+(tick-REAL[i-1])*(VISUAL[i]-VISUAL[i-1])/(REAL[i]-REAL[i-1]);return 172+tick-END;}
    private HebeRitualTiming() {}
}
