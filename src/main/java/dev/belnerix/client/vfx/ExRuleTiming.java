/*
 * Pure curves that map an age and a duration, in the callers' clock, to strengths from 0 to 1;
 * none of them keep state.
 */
package dev.belnerix.client.vfx;

/** Animation timing curves for rule effects. */
public final class ExRuleTiming {
    private ExRuleTiming() {}

    public static float pulse(double age, double duration) {
        if (age < 0 || age >= duration) return 0;
        return (float) (Math.min(1, age / 0.45) * Math.pow(1 - age / duration, 0.65));
    }

    public static float closure(double age, double lifetime) {
        // Stays at 1 until 23% of the lifetime has passed, then smoothsteps down to 0 at the end.
        double u = Math.max(0, Math.min(1, (age / lifetime - 0.23) / 0.77));
        return (float) (1 - u * u * (3 - 2 * u));
    }

    public static float terminal(double age, double lifetime) {
        double u = age / lifetime;
        return (float) Math.max(0, 1 - Math.abs(u - 0.90) / 0.085);
    }
}
