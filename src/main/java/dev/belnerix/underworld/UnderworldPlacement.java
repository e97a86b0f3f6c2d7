/*
 * Helps place blocks that span several cells. check tests every cell before anything is set and
 * messages the player at the first failure. place sets the cells in list order and, if one set
 * fails, writes back the states recorded before. While that rollback runs, the RESTORING flag
 * makes restoring return true, so removal hooks such as UnderworldColumnBlock's skip their
 * cascade.
 */
package dev.belnerix.underworld;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Places multi-block structures as a whole, rolling back if any cell cannot be set. */
final class UnderworldPlacement {
    private UnderworldPlacement() {}

    record Cell(BlockPos pos, BlockState state) {}

    /**
     * Kept per thread, so a rollback on one thread does not hide removals on another.
     */
    private static final ThreadLocal<Boolean> RESTORING = ThreadLocal.withInitial(() -> false);

    /** True while a failed placement is rolled back or block snapshots are being restored. */
    static boolean restoring(Level level) {
        return RESTORING.get() || level.restoringBlockSnapshots;
    }

    static boolean check(BlockPlaceContext context, List<Cell> cells, String blockedMessage) {
        Level level = context.m_43725_();
        for (Cell cell : cells) {
            BlockPos pos = cell.pos();
            // The first failing test ends the check. The player test is skipped when there is no
            // player, and the message is sent only on the server.
            if (!level.m_46739_(pos)
                    || !level.m_6857_().m_61937_(pos)
                    || !level.m_46805_(pos)
                    || level.m_7702_(pos) != null
                    || !level.m_8055_(pos).m_60629_(context)
                    || !level.m_6425_(pos).m_76178_()
                    || (context.m_43723_() != null && !context.m_43723_().m_36204_(pos, context.m_43719_(), context.m_43722_()))
                    || !level.m_45752_(cell.state(), pos, CollisionContext.m_82749_())) {
                if (context.m_43723_() != null && !level.f_46443_) {
                    context.m_43723_().m_5661_(Component.m_237115_(blockedMessage), true);
                }
                return false;
            }
        }
        return true;
    }

    static boolean place(BlockPlaceContext context, List<Cell> cells) {
        Level level = context.m_43725_();
        var previous = new LinkedHashMap<BlockPos, BlockState>();
        for (Cell cell : cells) {
            // The old state is recorded before the set, so the cell that fails is written back as
            // well.
            previous.put(cell.pos(), level.m_8055_(cell.pos()));
            // Undo every cell set so far when one of them cannot be placed.
            if (!level.m_7731_(cell.pos(), cell.state(), 11)) {
                RESTORING.set(true);
                try {
                    // Every recorded position, including the failing one, is written back with
                    // flag 11 in the order it was placed.
                    previous.forEach((pos, state) -> level.m_7731_(pos, state, 11));
                } finally {
                    // Clearing in finally means a restore that throws still leaves later removals
                    // free to cascade.
                    RESTORING.remove();
                }
                return false;
            }
        }
        return true;
    }
}
