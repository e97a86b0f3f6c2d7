/*
 * Holds fixed numbers for the Orion fight, plus the three Skill entries. Each Skill derives its
 * second-rage cooldown and gap at 80 percent of the base value.
 */
package dev.belnerix.orion;

/** Fixed combat values for the Orion fight. */
public final class OrionTuning {
	public static final double HEALTH = 500.0;
	public static final double ARMOR = 10.0;
	public static final double TOUGHNESS = 10.0;
	public static final double SPEED = 0.26;
	public static final double NEAR = 5.0, RETREAT = 12.0, IDEAL = 20.0, FAR = 36.0;
	public static final double ARENA_RADIUS = 48.0, ATTACK_RANGE = 38.0;
	public static final double VANILLA_FULL_DRAW_SPEED = 3.0, NORMAL_SPEED = 6.0;
	/**
	 * MAX_SHOTS is the per-level cap that EyeHounds.fire checks before adding a batch of five
	 * shots.
	 */
	public static final int SEARCH_INTERVAL = 2, PATH_INTERVAL = 15, RESET_DELAY = 160, MAX_SHOTS = 128,
			PREPARE_TICKS = 4, PREPARE_MAX_TICKS = 16, INTERRUPT_GAP = 3, TARGET_LOST_GAP = 4,
			QUICK_PREPARE_TICKS = 2, QUICK_DRAW_TICKS = 5, QUICK_LEAD_TICKS = 8, LOAD_GAP = 8,
			RESET_READY = 8, RESET_GAP = 10, RESET_FALLBACK_GAP = 20,
			INTRO_WAKE = 8, INTRO_PERCH = 12, INTRO_LAND = 14, INTRO_ATTACK_GAP = 4;
	public static final float QUICK_RELEASE_RATE = 3.0F;
	public static final float AIM_PREPARE = 12.0F, AIM_DRAW = 8.0F, YAW_LIMIT = 12.0F, RELEASE_RATE = 1.5F;
	public static final double QUICK_DRAW_END = 1.0, QUICK_RECOVERY_START = 0.55, CHARGED_RECOVERY_START = 7.833333;
	public static final int PHASE_TICKS = 40, SILENCE_TICKS = 60, INVISIBLE_PERIOD = 200, INVISIBLE_TICKS = 60;
	public static final double QUICK_RELEASE_SECONDS = 0.116666667;
	public static final double CHARGED_RELEASE_SECONDS = 5.866666667;

	/**
	 * Gives 16 when rageOne holds and 20 otherwise.
	 */
	public static int quickPeriod(boolean rageOne) { return rageOne ? 16 : 20; }

	public enum Skill {
		QUICK(12.0F, 6.0, 20, 4.5F, 1, 0),
		CHARGED(0.0F, 6.0, 70, 3.2F, 6, 6),
		VOLLEY(0.0F, 6.0, 34, 1.8F, 5, 5);
		public final float damage;
		public final double speed;
		public final int cooldown1, cooldown2, recovery, gap;
		public final float drawRate;
		Skill(float damage, double speed, int cooldown, float drawRate, int recovery, int gap) {
			// cooldown2 is rounded once at construction: QUICK 20 becomes 16, CHARGED 70 becomes
			// 56, and VOLLEY 34 gives 27.2, which rounds to 27.
			this.damage = damage; this.speed = speed; this.cooldown1 = cooldown; this.cooldown2 = Math.round(cooldown * .8F);
			this.drawRate = drawRate; this.recovery = recovery; this.gap = gap;
		}
		public int cooldown(boolean rageTwo) { return rageTwo ? cooldown2 : cooldown1; }
		/**
		 * Rounded on each call: CHARGED 6 gives 4.8, which rounds to 5. VOLLEY 5 gives 4, and
		 * QUICK 0 stays 0.
		 */
		public int gap(boolean rageTwo) { return Math.round(gap * (rageTwo ? .8F : 1.0F)); }
	}
	private OrionTuning() {}
}
