package dev.belnerix.hebe;

/** How Hebe's blessing treats the duration of harmful effects. */
public final class HebeDurationRules {
    /** Harmful effects lasting fewer ticks than this are turned away. */
    private static final int SHORT_TICKS = 200;

    /**
     * True for an unprocessed, non-instant harmful effect shorter than 200 ticks. Negative
     * (endless) durations are never rejected.
     */
    public static boolean rejects(int duration, boolean negative, boolean instant, boolean processed) {
        return negative && !instant && !processed && duration >= 0 && duration < SHORT_TICKS;
    }

    /** Harmful time is halved where beneficial time is doubled; at least one tick is kept. */
    public static int retainedHarmfulTicks(int ticks) {
        return Math.max(1, ticks / 2);
    }

    private HebeDurationRules() {}
}
