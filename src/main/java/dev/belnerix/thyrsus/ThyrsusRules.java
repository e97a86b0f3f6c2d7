/*
 * Holds the staff's numeric constants and the pure functions that turn a random draw into a
 * stone-tap gift, count wine streaks toward awakening, and scale Frenzy damage. Both draw-taking
 * functions throw IllegalArgumentException outside their range.
 */
package dev.belnerix.thyrsus;

/** Pure Thyrsus rules independent of Minecraft registries. */
public final class ThyrsusRules {
    public static final int DURABILITY = 99;
    public static final int AWAKENING = 20;
    public static final int WINE_TICKS = 3_600;
    public static final int CONTROL_TICKS = 200;
    public static final int COOLDOWN = 600;

    public enum Gift {
        WINE, MILK, HONEY, BEES_FOUR, BEES_TWELVE
    }

    /**
     * Cumulative thresholds give WINE 10%, MILK 30%, HONEY 30%, BEES_FOUR 20% and BEES_TWELVE 10%.
     * For example, 0.55 gives HONEY. A draw of 1.0 is rejected.
     */
    public static Gift gift(double draw) {
        if (!Double.isFinite(draw) || draw < 0.0 || draw >= 1.0) {
            throw new IllegalArgumentException("Expected [0,1)");
        }
        return draw < 0.10 ? Gift.WINE
                : draw < 0.40 ? Gift.MILK
                : draw < 0.70 ? Gift.HONEY
                : draw < 0.90 ? Gift.BEES_FOUR : Gift.BEES_TWELVE;
    }

    /**
     * The previous count is clamped first, then one is added per WINE gift. For example, 19 plus
     * WINE gives 20, while a stored 20 or -1 restarts at 0.
     */
    public static int progress(int previous, Gift gift) {
        return validStreak(previous) + (gift == Gift.WINE ? 1 : 0);
    }

    /** Alias of {@link #progress}. */
    public static int streak(int previous, Gift gift) {
        return progress(previous, gift);
    }

    /**
     * Only values in [0, AWAKENING) survive; everything else becomes 0.
     */
    public static int validStreak(int value) {
        return value >= 0 && value < AWAKENING ? value : 0;
    }

    public static double damage(double draw) {
        return damage(draw, 0);
    }

    /**
     * Unlike gift, the draw may equal 1.0. Amplifier 2 or above uses base 1.0, 1 uses 0.8, and 0
     * or negative uses 0.5. For example, draw 0.4 at amplifier 1 gives 1.2.
     */
    public static double damage(double draw, int amplifier) {
        if (!Double.isFinite(draw) || draw < 0.0 || draw > 1.0) {
            throw new IllegalArgumentException("Expected [0,1]");
        }
        double base = amplifier >= 2 ? 1.0 : amplifier > 0 ? 0.8 : 0.5;
        return base + draw;
    }

    private ThyrsusRules() {
    }
}
