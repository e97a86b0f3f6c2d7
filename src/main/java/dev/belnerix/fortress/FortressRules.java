/*
 * Sizes, phases and small formulas for the fortress event.
 */
package dev.belnerix.fortress;

public final class FortressRules {
	public static final int SIZE = 45;
	public static final int COURT = 31;
	public static final int FLOOR_OFFSET = -3;
	public static final int EMPTY_GRACE = 200;

	public enum Phase {
		DORMANT,
		ACTIVE,
		VICTORY,
		CLAIMED,
		RESETTING
	}

	public static final int[][] SLEEP = {{-10, -10}, {10, -10}, {10, 10}, {-10, 10}};

	/**
	 * Clamps to 0..4, so 7 completions give rank 4 and a growth of 1.4.
	 */
	public static int rank(int completed) {
		return Math.max(0, Math.min(4, completed));
	}

	public static double growth(int completed) {
		return 1.0D + 0.1D * rank(completed);
	}

	public static boolean firstReward(int completed) {
		return completed <= 0;
	}

	/**
	 * With no valid participants, this fails at once if none are offline, or else once emptyTicks
	 * reaches 200.
	 */
	public static boolean fail(int valid, int offline, int emptyTicks) {
		return valid == 0 && (offline == 0 || emptyTicks >= EMPTY_GRACE);
	}

	private FortressRules() {
	}
}
