package dev.belnerix.talos;

/** Shared timing and speed values for Talos' server logic and animations. */
public final class TalosPacing {

    /** Speed-up applied to slam timings and slam animations. */
    public static final float RATE = 1.3f;
    /** Original default movement speed. */
    public static final double LEGACY_MOVEMENT_SPEED = 0.17d;
    /** Earlier default movement speed. */
    public static final double PREVIOUS_MOVEMENT_SPEED = 0.22100000000000003d;
    /** Extra movement speed-up on top of the previous default. */
    public static final float MOVEMENT_RATE = 1.5f;
    /** Current default movement speed: the previous default times MOVEMENT_RATE. */
    public static final double MOVEMENT_SPEED = 0.3315d;

    /** Replaces a saved legacy or previous default speed with the current one. */
    public static double movementSpeedOnLoad(double saved) {
        // A 1e-9 tolerance is used instead of == so old saves match the stored doubles. Any custom
        // speed is kept as it is.
        return Math.abs(saved - LEGACY_MOVEMENT_SPEED) < 1.0e-9d
                || Math.abs(saved - PREVIOUS_MOVEMENT_SPEED) < 1.0e-9d
                ? MOVEMENT_SPEED
                : saved;
    }

    /** Distance at which a slam may start. */
    public static final double SLAM_START_RANGE = 3.2d;

    /** Approach distance. */
    public static final double APPROACH_RANGE = 2.8d;

    // Original script times converted to ticks and sped up once.
    public static final int SLAM_WINDUP = ticks(30);
    /**
     * Contact falls 3 ticks after windup: 23 + ceil(2.31) = 26.
     */
    public static final int SLAM_CONTACT = SLAM_WINDUP + (int) Math.ceil(2.30769239233796d);
    /**
     * Recovery starts 4 ticks after windup: 23 + ceil(3.08) = 27.
     */
    public static final int SLAM_RECOVERY = SLAM_WINDUP + (int) Math.ceil(3.076923189783947d);
    /**
     * The slam ends at 27 + ticks(24) = 27 + 18 = 45.
     */
    public static final int SLAM_END = SLAM_RECOVERY + ticks(24);

    /**
     * Example: 30 / 1.3 = 23.08, which rounds to 23. Never returns less than 1, so ticks(0) is 1.
     */
    public static int ticks(int originalTicks) { return Math.max(1, Math.round(originalTicks / RATE)); }

    public static float animationSpeed(String clip) {
        // Slam clips use RATE to stay in step with the tick timings above. A null clip throws.
        return clip.equals("walk") ? 1.1700001f : clip.startsWith("slam_") ? RATE : 1f;
    }

    private TalosPacing() {}
}
