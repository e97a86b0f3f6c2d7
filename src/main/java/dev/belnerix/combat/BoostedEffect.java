/*
 * Contract for an effect that tracks a boosted flag and restores a given amplifier.
 */
package dev.belnerix.combat;

public interface BoostedEffect {
    boolean imaginationkiller$isBoosted();
    void imaginationkiller$restoreBoostedAmplifier(int amplifier);
    boolean imaginationkiller$setBoosted(boolean boosted);
}
