/*
 * Per-site progress: the mask of footprint chunks required, the bits seen so far, and a one-shot
 * spawned flag. attempt sets the flag only once every required bit is in and the supplied spawn
 * succeeds.
 */
package dev.belnerix.lerna;

import java.util.function.BooleanSupplier;

public final class LernaSpawnState {
    private final long required;
    private long placed;
    private boolean spawned;
    private boolean claiming;

    public LernaSpawnState(long required, long placed, boolean spawned) {
        this.required = required;
        // Bits outside the required mask are dropped, so a stored mask cannot exceed it.
        this.placed = placed & required;
        this.spawned = spawned;
    }

    public long placed() {
        return placed;
    }

    public boolean spawned() {
        return spawned;
    }

    public boolean complete() {
        return placed == required;
    }

    public boolean mark(int chunkIndex) {
        if (chunkIndex < 0 || chunkIndex >= Long.SIZE) return false;
        long previous = placed;
        // The shift binds before &, so only a required bit can be set. With required 0b111 and
        // placed 0b101, mark(1) gives 0b111 and returns true.
        placed |= 1L << chunkIndex & required;
        return previous != placed;
    }

    public boolean attempt(BooleanSupplier addBoss) {
        // claiming blocks re-entry while the supplier runs. A false result leaves the state
        // unchanged for a later retry.
        if (spawned || claiming || !complete()) return false;
        claiming = true;
        try {
            if (!addBoss.getAsBoolean()) return false;
            spawned = true;
            return true;
        } finally {
            claiming = false;
        }
    }
}
