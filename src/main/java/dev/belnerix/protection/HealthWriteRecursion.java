/*
 * Runs an action at most once per thread for each owner (by identity), key and exact float bit
 * pattern. A thread-local stack of frames records the active calls, and a nested call that matches
 * any frame returns without running.
 */
package dev.belnerix.protection;

/** Scoped recursion state for authoritative health writes. */
public final class HealthWriteRecursion {
    private record Frame(Object owner, int key, int bits, Frame parent) {}
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    public static void run(Object owner, int key, float value, Runnable action) {
        Frame previous = ACTIVE.get();
        int bits = Float.floatToIntBits(value);
        for (Frame f = previous; f != null; f = f.parent)
            if (f.owner == owner && f.key == key && f.bits == bits) return;
        ACTIVE.set(new Frame(owner, key, bits, previous));
        try { action.run(); } finally {
            // Removing, not setting null, clears the thread-local once the outermost frame ends.
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }

    private HealthWriteRecursion() {}
}
