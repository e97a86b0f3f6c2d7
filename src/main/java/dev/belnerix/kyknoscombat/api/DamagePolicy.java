/*
 * Three damage flags and a minimum health damage amount, checked on construction.
 */
package dev.belnerix.kyknoscombat.api;

public record DamagePolicy(boolean bypassDefense,
        boolean bypassConfiscation, boolean allowProjectile, float minimumHealthDamage) {
    public static final DamagePolicy ORDINARY = new DamagePolicy(false, false, false, 0f);
    public DamagePolicy {
        // NaN, infinite or negative minimums throw; 0f, as in ORDINARY, passes.
        if (!Float.isFinite(minimumHealthDamage) || minimumHealthDamage < 0f) {
            throw new IllegalArgumentException("Invalid minimum damage");
        }
    }
}
