/*
 * Holds the numeric tuning shared by the bird code: population and timing counts, movement speeds,
 * health and defence, damage fractions and dive damage. It also holds the threshold test that
 * BirdDamage uses to zero small hits.
 */
package dev.belnerix.stymphalus;

public final class BirdTuning {
    public static final int INITIAL = 12;
    public static final int MAX_ALIVE = 15;
    public static final int REINFORCEMENT = 300;
    public static final int GRACE = 600;

    public static final int STUN = 60;
    public static final int RAGE = 140;
    public static final int GONG_COOLDOWN = 200;

    public static final int WINDUP = 14;
    public static final int DIVE = 22;
    public static final int RECOVER = 16;
    public static final int HOVER = 16;
    /**
     * Three volley steps at increasing tick offsets, 12 apart.
     */
    public static final int[] VOLLEY_TICKS = {6, 18, 30};

    public static final double CRUISE_SPEED = 0.55;
    public static final double DIVE_SPEED = 2.2;
    public static final double RAGE_DIVE_SPEED = 2.45;
    public static final double FEATHER_SPEED = 1.65;
    public static final double DIVE_SETUP_RADIUS = 9;
    public static final double DIVE_SETUP_ANGLE = 53;

    public static final float HEALTH = 60.0f;
    public static final float ARMOR = 20.0f;
    public static final float TOUGHNESS = 20.0f;
    /**
     * Passed to the shared settlement helper as the fraction of an ordinary hit to keep.
     */
    public static final float DAMAGE_RETAINED = 0.70f;
    /** Strictly below this fraction of current maximum health is settled to zero on the ordinary path. */
    public static final float THRESHOLD_RATIO = 0.60f;
    /**
     * Returned as the armour fraction of a bird's dive damage.
     */
    public static final float DEFENSE_RETAINED = 0.20f;
    public static final float DIVE_DAMAGE = 16.0f;
    public static final float RAGE_DIVE_DAMAGE = 24.0f;
    /** Feather damage as a fraction of the victim's maximum health. */
    public static final float FEATHER_MAX_HEALTH = 0.05f;

    /**
     * NaN, infinity, zero and negative damage never count as below the threshold. With 60 max
     * health the cut-off is 36: 35.9 is below it, while 36 is not.
     */
    public static boolean belowSettledThreshold(float totalDamage, float currentMaxHealth) {
        return Float.isFinite(totalDamage) && totalDamage > 0
                && totalDamage < currentMaxHealth * THRESHOLD_RATIO;
    }

    private BirdTuning() {}
}
