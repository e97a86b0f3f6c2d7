/*
 * Squares a level-of-detail distance once, rejecting bad input, and then compares squared
 * distances against that value so that callers never need a square root.
 */
package dev.belnerix.vfx;

/** Pure display-culling decisions, independent of Minecraft. */
public final class LodPolicy {
    /**
     * Rejects NaN, infinities, zero or negative values, and any distance whose square overflows to
     * infinity (for example 1e20F); a valid 48 gives 2304.
     */
    public static float squaredDistance(float distance) {
        if (!Float.isFinite(distance) || distance <= 0 || !Float.isFinite(distance * distance))
            throw new IllegalArgumentException("Invalid LOD distance");
        return distance * distance;
    }
    /**
     * The comparison is inclusive: a distance exactly at the threshold already switches to the
     * lower detail.
     */
    public static boolean useLower(double distanceSquared, float thresholdSquared) {
        return distanceSquared >= thresholdSquared;
    }
    private LodPolicy() {}
}
