/*
 * Fixed boss stats and damage thresholds, with damage capping delegated to BossDamagePolicy.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.bosscore.BossDamagePolicy;

public final class DivineConfig {
    public static final double HEALTH = 400, ARMOR = 20, TOUGHNESS = 16, KNOCKBACK = 1.0;
    public static final float CONFISCATION = 0.80F, SOFT = 0.02F, HARD = 0.04F, OVERFLOW = 0.25F;
    public static final int IMMUNITY = 20;
    public static float cap(float damage, float maxHealth) {
        return BossDamagePolicy.cap(damage, maxHealth);
    }
    // Non-finite or absurdly large amounts relative to max health.
    public static boolean abnormal(float amount, float maxHealth) {
        // Finite amounts count as abnormal only when at least 1e20 and over a million times max
        // health.
        return !Float.isFinite(amount) || amount >= 1.0e20F && amount > maxHealth * 1_000_000.0;
    }
    private DivineConfig() {}
}
