/*
 * Pure formulas that turn crown progress counts into bonuses; each treats negative inputs as zero
 * and caps its result. family maps variant artifact ids to a base id so other classes can count
 * artifacts by family.
 */
package dev.belnerix.crown;

public final class CrownRules {
    public static double armor(int acquired, int forges) {
        // For example, 2 acquired and 1 forge give 1 + 2 + 3 = 6.
        return 1 + Math.max(0, acquired) + 3.0 * Math.max(0, forges);
    }

    public static double reduction(int acquired, int forges) {
        // For example, 3 acquired and 2 forges give .05 + .15 + .2 = .40. With no forges, 13
        // acquired already reach the .66 cap.
        return Math.min(.66, .05 + .05 * Math.max(0, acquired) + .1 * Math.max(0, forges));
    }

    public static double reduction(int acquired, int forges, boolean maximized) {
        // maximized skips the formula and returns the cap outright.
        return maximized ? .66 : reduction(acquired, forges);
    }

    public static double theft(int hits) {
        // 2% per hit, reaching the 50% cap at 25 hits, which is also the hit limit CrownTheft
        // keeps.
        return Math.min(.5, .02 * Math.max(0, hits));
    }

    public static double resonance(int kinds) {
        // 20% per kind, so 5 kinds give the full 1.
        return Math.min(1, .2 * Math.max(0, kinds));
    }

    public static double healthReward(double stored, double original) {
        // Stored plus 5% of original, where a non-finite original counts as 0. For example, stored
        // 10 and original 40 give 12; the total never exceeds 100.
        return Math.min(100, Math.max(0, stored) + Math.max(0, Double.isFinite(original) ? original : 0) * .05);
    }

    // Maps imitation and variant artifact ids to the id of the artifact they derive from.
    public static String family(String id) {
        return switch (id) {
            case "belnerix:achilles_spear_false" -> "belnerix:achilles_spear";
            case "belnerix:artemis_bow_false" -> "belnerix:artemis_bow";
            case "belnerix:ares_gauntlet_fake" -> "belnerix:ares_gauntlet";
            case "belnerix:hebe_chalice_fake" -> "belnerix:hebe_chalice";
            case "belnerix:impervious_hermes_winged_boots" -> "belnerix:hermes_winged_boots";
            case "belnerix:unstoppable_heracles_poison_arrow" -> "belnerix:heracles_poison_arrow";
            case "belnerix:thyrsus_imitation" -> "belnerix:thyrsus";
            // Base ids and any unlisted id come back unchanged.
            default -> id;
        };

    }

    private CrownRules() {}
}
