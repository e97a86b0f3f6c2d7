/*
 * Pure combat balance formulas: a spear-thrust critical multiplier chosen by awakened and forged
 * state or by forge tier, a capped shred step, and armor-scaled reduction at low health.
 */
package dev.belnerix.combat;

import dev.belnerix.forge.ForgeTierBalance;

public final class ArtifactCombatBalance {
    public static float thrustChance(boolean awakened, boolean forged) {
        return awakened ? .60f : forged ? .30f : .20f;
    }

    public static float thrustMultiplier(boolean awakened, boolean forged) {
        return awakened ? 2f : forged ? 1.5f : 1.3f;
    }

    /**
     * Applies the multiplier only to non-sweep hits whose roll lies in [0, chance); forged with
     * roll .25 gives 1.5, while roll .30 or any sweep gives 1.
     */
    public static float thrustCritical(boolean awakened, boolean forged, boolean sweep, float roll) {
        return !sweep
                && roll >= 0f && roll < thrustChance(awakened, forged)
                        ? thrustMultiplier(awakened, forged)
                        : 1f;
    }

    /**
     * Awakened overrides tier with the fixed .60 chance and 2x multiplier.
     */
    public static float thrustCritical(boolean awakened, int tier, boolean sweep, float roll) {
        float chance = awakened ? .60f : ForgeTierBalance.spearChance(tier);
        float mult = awakened ? 2f : ForgeTierBalance.spearCritical(tier);
        return !sweep
                && roll >= 0f && roll < chance
                        ? mult
                        : 1f;
    }

    /**
     * Clamps current to 0..10, then adds one up to cap without lowering it: current 3, cap 5 gives
     * 4; current 7, cap 5 stays 7.
     */
    public static int shred(int current, int cap) {
        int existing = Math.max(0, Math.min(10, current));
        return Math.max(existing, Math.min(cap, existing + 1));
    }

    /**
     * Returns 0 unless both health values are finite and positive, armor is finite, and health is
     * under half of maximum.
     */
    public static double lowHealthReduction(float health, float maximum, double armor) {
        if (!Float.isFinite(health) || !Float.isFinite(maximum)
                || maximum <= 0f || health <= 0f
                || health >= maximum * .5f || !Double.isFinite(armor)) {
            return 0d;
        }
        // One percent per armor point, capped at 50%: armor 20 gives .20 and armor 80 gives .50.
        return Math.max(0d, Math.min(.50d, armor * .01d));
    }

    private ArtifactCombatBalance() {}
}
