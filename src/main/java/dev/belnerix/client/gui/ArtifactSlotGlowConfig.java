/*
 * Holds process-wide glow settings as volatile statics, so a write from one thread is visible to
 * render code on another, plus a clamp helper for reading them.
 */
package dev.belnerix.client.gui;

public final class ArtifactSlotGlowConfig {
    public static volatile boolean enableArtifactSlotGlow = true;
    public static volatile float glowIntensity = 1.0F;
    public static volatile float glowRadius = 11.0F;
    public static volatile float pulseSpeed = 1.0F;
    public static volatile float particleDensity = 1.0F;
    public static volatile boolean allowOuterGlow = true;
    public static volatile float fakeArtifactGlowMultiplier = 0.4F;
    public static volatile boolean enableSlotRune = true;

    public static double bounded(double value, double min, double max) {
        // NaN and infinities fall back to min instead of being clamped, so bounded(NaN, 0, 1)
        // returns 0.
        if (!Double.isFinite(value)) {
            return min;
        }

        return Math.max(min, Math.min(max, value));
    }

    private ArtifactSlotGlowConfig() {
    }
}
