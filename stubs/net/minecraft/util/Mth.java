// Stand-in for Minecraft's net.minecraft.util.Mth: scalar maths helpers.
package net.minecraft.util;

/**
 * sin and cos here call Math.sin and Math.cos directly, so they give exact results. Vanilla reads
 * them from a precomputed lookup table, so its values are approximate.
 */
public class Mth {
    /** PI */ public static final float f_13994_ = (float) Math.PI;
    /** sin */ public static float m_14031_(float v) { return (float) Math.sin(v); }
    /** cos */ public static float m_14089_(float v) { return (float) Math.cos(v); }
    /** sqrt */ public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    /** floor(float) */ public static int m_14143_(float v) { return (int) Math.floor(v); }
    /** floor(double) */ public static int m_14107_(double v) { return (int) Math.floor(v); }
    /** ceil(float) */ public static int m_14167_(float v) { return (int) Math.ceil(v); }
    /** ceil(double) */ public static int m_14165_(double v) { return (int) Math.ceil(v); }
    /** clamp(int) */ public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** clamp(float) */ public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** clamp(double) */ public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /** wrapDegrees(float) */
    public static float m_14177_(float v) { float f = v % 360.0F; if (f >= 180.0F) f -= 360.0F; if (f < -180.0F) f += 360.0F; return f; }
    /** wrapDegrees(double) */
    public static double m_14175_(double v) { double d = v % 360.0; if (d >= 180.0) d -= 360.0; if (d < -180.0) d += 360.0; return d; }
    /** lerp(float) */ public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    /** lerp(double) */ public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    /** rotLerp */ public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
    /** approach */ public static float m_14121_(float cur, float target, float step) { step = Math.abs(step); return cur < target ? m_14036_(cur + step, cur, target) : m_14036_(cur - step, target, cur); }
    /** approachDegrees */ public static float m_14148_(float cur, float target, float step) { float d = m_14177_(target - cur); return m_14121_(cur, cur + d, step); }
    /** createInsecureUUID */ public static java.util.UUID m_14062_() { java.util.concurrent.ThreadLocalRandom r = java.util.concurrent.ThreadLocalRandom.current(); return new java.util.UUID(r.nextLong() & -61441L | 16384L, r.nextLong() & 4611686018427387903L | Long.MIN_VALUE); }
    /** degreesDifference */ public static float m_14118_(float a, float b) { return m_14177_(b - a); }
    /** atan2 */ public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
}
