/*
 * Clamps a value to tiers 0 to 4 and turns tier, maturity and a roll into a harvest multiplier.
 */
package dev.belnerix.cornucopia;

/** Forge-free abundance logic. */
public final class AbundanceRules {
    public static int tier(int value) { return Math.max(0, Math.min(4, value)); }

    /** 30% per tier, capped at 90% from tier 3 upward. */
    public static double chance(int value) { return Math.min(3, tier(value)) * 0.3; }

    /**
     * E.g. tier 4, mature, roll 0.5 gives 3; tier 2 with roll 0.7, not under 0.6, gives 1.
     */
    public static int multiplier(int value, boolean mature, double roll) {
        int level = tier(value);
        return mature && level > 0 && roll >= 0 && roll < chance(level)
                ? (level == 4 ? 3 : 2) : 1;
    }

    private AbundanceRules() {}
}
