/*
 * Holds the Hydra's fixed balance numbers as compile-time constants grouped by feature, plus one
 * function that picks a confiscation chance from current and maximum health.
 */
package dev.belnerix.hydra;

/**
 * Every Hydra balance constant in one place.
 */
public final class HydraTuning {
    private HydraTuning() {}

    // --- Durability -----------------------------------------------------------------------

    public static final double HEALTH = 600.0;
    public static final double ARMOR = 20.0;
    public static final double TOUGHNESS = 16.0;
    public static final double DAMAGE = 15.0;
    public static final double SPEED = 0.32;
    public static final double KNOCKBACK = 1.0;
    public static final double FOLLOW = 40.0;

    // --- Bite state machine (ticks) -------------------------------------------------------

    public static final int BITE_WINDUP = 12;
    /**
     * Under this heading the values are in ticks. The bite marks rise in order: windup 12, active
     * end 17, hold end 18, total 28, and the cooldown of 38 is larger than the total.
     */
    public static final int BITE_ACTIVE_END = 17;
    public static final int BITE_HOLD_END = 18;
    public static final int BITE_TOTAL = 28;
    public static final int BITE_COOLDOWN = 38;
    public static final int BITE_AIM_LOCK = 8;
    public static final int BITE_PAIR_GAP = 10;
    public static final int BITE_PAIR_RECOVERY = 29;
    public static final double BITE_REACH = 6.6;
    /**
     * APPROACH_STOP, at 5.0, is shorter than BITE_REACH, at 6.6.
     */
    public static final double APPROACH_STOP = 5.0;

    // --- Leg stepping ---------------------------------------------------------------------

    public static final double STRIDE_PER_BLOCK = 1.5;
    public static final double STEP_HALF_LENGTH = 0.25;
    public static final double STEP_HEIGHT = 0.14;
    /**
     * A fraction of a step.
     */
    public static final double STANCE_FRACTION = 0.6;

    // --- Spit -----------------------------------------------------------------------------

    public static final int VENOM_WINDUP = 24;
    public static final int VENOM_TOTAL = 42;
    public static final int VENOM_COOLDOWN = 100;
    public static final int VENOM_LIFE = 60;
    public static final int POISON_TICKS = 60;

    // --- Tail -----------------------------------------------------------------------------

    public static final int TAIL_WINDUP = 13;
    /**
     * The tail marks also rise in order: windup 13, active end 19, total 32.
     */
    public static final int TAIL_ACTIVE_END = 19;
    public static final int TAIL_TOTAL = 32;
    public static final int TAIL_COOLDOWN = 95;

    // --- Choreography ---------------------------------------------------------------------

    public static final int REAR_LOITER = 20;
    public static final int MAX_ATTACKING_HEADS = 2;
    public static final int DEATH_TICKS = 100;
    public static final int LOST_SIGHT = 100;

    // --- Hitboxes and projectile geometry -------------------------------------------------

    public static final double BITE_RADIUS = 0.8;
    public static final double TAIL_RADIUS = 0.72;
    public static final double VENOM_SPEED = 0.72;
    public static final double VENOM_RADIUS = 0.18;
    public static final float VENOM_DAMAGE = 0f;
    public static final float TAIL_DAMAGE = 12f;

    // --- Immunity repel burst -------------------------------------------------------------

    public static final int REPEL_WINDUP = 6;
    /**
     * The repel marks rise the same way: windup 6, active end 12, total 28.
     */
    public static final int REPEL_ACTIVE_END = 12;
    public static final int REPEL_TOTAL = 28;
    public static final int REPEL_COOLDOWN = 60;
    public static final double REPEL_RADIUS = 5.2;

    // --- Confiscation clouds --------------------------------------------------------------

    public static final double CLOUD_RADIUS = 3.0;
    public static final double CLOUD_HEIGHT = 1.8;
    public static final int CLOUD_LIFE = 120;
    public static final int CLOUD_PULSE = 20;
    public static final int MAX_CLOUDS = 3;

    // --- Animation ------------------------------------------------------------------------

    public static final int BURST_TOTAL = 80;
    /**
     * BURST_RELEASE, 48, falls inside BURST_TOTAL, 80.
     */
    public static final int BURST_RELEASE = 48;

    // --- Confiscation ---------------------------------------------------------------------

    /** Higher chance once health drops below a fifth of the maximum. */
    public static float confiscationChance(float currentHealth, float maximumHealth) {
        // The test is strict: with a maximum of 100, health 19.9 gives 0.6 but exactly 20 gives
        // 0.4. With a maximum of zero, non-negative health always gives 0.4.
        return currentHealth < maximumHealth * 0.2f ? 0.6f : 0.4f;
    }

    public static final int HIT_IMMUNITY = 20;
}
