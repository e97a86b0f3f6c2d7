/*
 * Fixed limits for visual effects, kept in three forms. Profile records bundle validated caps with
 * a squared cull radius. Plain integer caps cover single effect kinds. TickAllowance counts how
 * many admissions have happened in the current tick number and starts again when that number
 * changes, so callers pass the same tick value for every request they want counted together.
 */
package dev.belnerix.vfx;

/** Central VFX profiles, vertex budgets, and per-tick admission counters. */
public final class VfxBudget {
    /**
     * The compact constructor requires at least one active effect, non-negative target and vertex
     * caps, and a finite positive squared cull distance.
     */
    public record Profile(int active, int targets, int vertices, double cullDistanceSquared) {
        public Profile {
            if (active < 1 || targets < 0 || vertices < 0 || !Double.isFinite(cullDistanceSquared) || cullDistanceSquared <= 0)
                throw new IllegalArgumentException("Invalid VFX budget");
        }
        /**
         * Uses strict greater-than, so an effect exactly at the cull radius (2304 for 48 blocks)
         * is still shown.
         */
        public boolean culled(double distanceSquared) { return distanceSquared > cullDistanceSquared; }
    }

    public static final Profile WEAPON = new Profile(32, 0, 16_000, 48.0D * 48.0D);
    public static final Profile ARES = new Profile(24, 24, 18_000, 48.0D * 48.0D);
    public static final Profile RITUAL = new Profile(4, 0, 0, 48.0D * 48.0D);
    public static final Profile ORACLE_IDLE = new Profile(16, 8, 24_000, 32.0D * 32.0D);

    public static final int HIT_RIFTS = 4;
    public static final int HIT_SHARDS_PER_RIFT = 8;
    /**
     * Equals HIT_RIFTS times HIT_SHARDS_PER_RIFT (4 × 8) but is a separate literal, so it does not
     * follow a change to either factor.
     */
    public static final int HIT_SHARDS = 32;
    public static final int COLLAPSES = 4;
    public static final int TRAILS = 128;
    public static final int ARES_IDLE = 32;
    public static final int HEBE_PENDING = 64;
    public static final int RITUAL_PARTICLES = 180;
    public static final int RITUAL_PARTICLES_PER_TICK = 49;
    public static final int BLADE_TRACKS = 16;
    public static final int BLADE_VERTICES = 2_048;

    public static final class TickAllowance {
        private final int limit;
        /**
         * Starts at Long.MIN_VALUE with used at 0, so the first acquire begins a fresh count
         * whatever tick it is given.
         */
        private long tick = Long.MIN_VALUE;
        private int used;
        public TickAllowance(int limit) { if (limit < 0) throw new IllegalArgumentException("Negative allowance"); this.limit = limit; }
        /**
         * Any different tick value, earlier or later, resets the count. With a limit of 2: tick 5
         * gives true, true, false, and tick 6 gives true again. A limit of 0 always refuses.
         */
        public boolean acquire(long now) { if (now != tick) { tick = now; used = 0; } if (used >= limit) return false; ++used; return true; }
    }
    private VfxBudget() {}
}
