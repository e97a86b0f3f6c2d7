/*
 * Decides whether a five-pedestal pattern is complete, with an oracle pedestal at the center and
 * offering pedestals on the four diagonal corners two blocks out, and writes the result into each
 * pedestal's ACTIVE state. refresh is the entry point after a change at one position: it notifies
 * OracleReadingSessions, gathers every center that could include that position and every corner of
 * those centers, and recomputes each one through complete and activeAt. A non-null leaving chunk
 * counts as already gone, so patterns that touch it deactivate.
 */
package dev.belnerix.sacred;

import dev.belnerix.oracle.OracleReadingSessions;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/** Server-authoritative footprint activation with immediate neighbor invalidation. */
public final class PedestalResonance {
    // Corner pedestals sit two blocks away from the oracle pedestal on both horizontal axes.
    private static final int[] OFFSETS = {-2, 2};

    /**
     * A position counts only if it lies outside the leaving chunk and passes the level's m_46805_
     * check; a null leaving skips the first test.
     */
    private static boolean available(ServerLevel level, BlockPos position, @Nullable ChunkPos leaving) {
        return (leaving == null || !leaving.equals(new ChunkPos(position)))
                && level.m_46805_(position);
    }

    public static boolean complete(ServerLevel level, BlockPos center, @Nullable ChunkPos leaving) {
        if (!available(level, center, leaving)
                || !level.m_8055_(center).m_60713_(SacredRegistry.ORACLE_OFFERING_PEDESTAL)) {
            return false;
        }
        for (int dx : OFFSETS) {
            for (int dz : OFFSETS) {
                BlockPos position = center.m_7918_(dx, 0, dz);
                if (!available(level, position, leaving)
                        || !level.m_8055_(position).m_60713_(SacredRegistry.OFFERING_PEDESTAL)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An offering pedestal can belong to up to four patterns, one for each diagonal direction, so
     * it stays active if any of the four centers two blocks away is complete.
     */
    private static boolean activeAt(ServerLevel level, BlockPos outer, @Nullable ChunkPos leaving) {
        for (int dx : OFFSETS) {
            for (int dz : OFFSETS) {
                if (complete(level, outer.m_7918_(dx, 0, dz), leaving)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void refresh(ServerLevel level, BlockPos position, @Nullable ChunkPos leaving) {
        OracleReadingSessions.structureChanged(level, position, leaving);
        Set<BlockPos> centers = new HashSet<>();
        Set<BlockPos> outers = new HashSet<>();
        // The changed position may itself be a center or may be a corner, so its four diagonals
        // are candidate centers too; from (10,64,10) these are (8,64,8), (8,64,12), (12,64,8) and
        // (12,64,12).
        centers.add(position.m_7949_());
        for (int dx : OFFSETS) {
            for (int dz : OFFSETS) {
                centers.add(position.m_7918_(dx, 0, dz));
            }
        }
        outers.add(position.m_7949_());
        for (BlockPos center : centers) {
            for (int dx : OFFSETS) {
                for (int dz : OFFSETS) {
                    outers.add(center.m_7918_(dx, 0, dz));
                }
            }
        }
        for (BlockPos center : centers) {
            if (!available(level, center, leaving)) {
                continue;
            }
            BlockState state = level.m_8055_(center);
            if (state.m_60713_(SacredRegistry.ORACLE_OFFERING_PEDESTAL)) {
                boolean active = complete(level, center, leaving);
                // Only changed states are written, so repeated refreshes cause no extra block
                // updates.
                if (state.m_61143_(PedestalBlock.ACTIVE) != active) {
                    level.m_7731_(center, state.m_61124_(PedestalBlock.ACTIVE, active), 2);
                }
            }
        }
        for (BlockPos outer : outers) {
            if (!available(level, outer, leaving)) {
                continue;
            }
            BlockState state = level.m_8055_(outer);
            if (!state.m_60713_(SacredRegistry.OFFERING_PEDESTAL)) {
                continue;
            }
            boolean active = activeAt(level, outer, leaving);
            if (state.m_61143_(PedestalBlock.ACTIVE) != active) {
                level.m_7731_(outer, state.m_61124_(PedestalBlock.ACTIVE, active), 2);
            }
        }
    }

    private PedestalResonance() {
    }
}
