package dev.belnerix.coeus;

/** The numbers of the Coeus fight: his health from a player's history, and how hard he strikes. */
public final class CoeusRules {
    /** The floor a fresh encounter starts from, and the egg boss's fixed maximum. */
    private static final int BASE_HEALTH = 99, EGG_HEALTH = 999;
    /** The egg boss always counts 11 enchantments, so 11 is the most that is counted. */
    private static final int MAX_ENCHANTMENTS = 11;

    /** Stored and loaded values: NaN and infinities count as 0, negatives as 0. */
    public static double finite(double value) {
        return Double.isFinite(value) ? Math.max(0, value) : 0;
    }

    /**
     * 99 plus 10 per distinct item acquired, 5 per ordinary forging and 50 per Titan forging,
     * capped at the egg's 999. Example: 4 items, 3 forgings and 1 Titan give 99 + 40 + 15 + 50 = 204.
     */
    public static int maximumHealth(int distinct, int ordinary, int titan) {
        long health = BASE_HEALTH + 10L * Math.max(0, distinct) + 5L * Math.max(0, ordinary) + 50L * Math.max(0, titan);
        return (int) Math.min(EGG_HEALTH, health);
    }

    /** Each enchantment the opponents carry adds 10%, up to 11 of them: 0 gives 1.0, 11 or more 2.1. */
    public static double enchantmentMultiplier(int count) {
        return 1.0 + 0.10 * Math.min(MAX_ENCHANTMENTS, Math.max(0, count));
    }

    /** Each attendant taken back at the recall adds 5% to his damage. */
    public static double recalledMultiplier(int recalled) {
        return 1.0 + 0.05 * Math.max(0, recalled);
    }

    /** A question costs 10% of the player's initial maximum health. */
    public static double questionDamage(double initialMaximum) {
        return finite(initialMaximum) * 0.10;
    }

    /** Each recalled attendant sharpens a question by 1% of the player's initial maximum. */
    public static double crystalBonus(int recalled, double initialMaximum) {
        return Math.max(0, recalled) * finite(initialMaximum) * 0.01;
    }

    /**
     * One of the 16 silence pulses: a sixteenth of the health the crystal holds from this player
     * plus 1% of the initial maximum, never more than half the health left. Example: 8 held,
     * maximum 20 and health 12 give 0.5 + 0.2 = 0.7.
     */
    public static double silenceDamage(double crystal, double initialMaximum, double health) {
        return Math.min(finite(health) * 0.5, finite(crystal) / 16.0 + finite(initialMaximum) * 0.01);
    }

    /** The serpent's bite: 1% of Coeus's maximum health plus 8% of the target's. */
    public static double serpentDamage(double bossMaximum, double targetMaximum) {
        return finite(bossMaximum) * 0.01 + finite(targetMaximum) * 0.08;
    }

    private CoeusRules() {}
}
