/*
 * Places a whole column from one item. Clicking the top face of an existing column moves the
 * placement so it starts on the layer just above that column. Before anything is placed, every
 * position of the 3x3 grid, kind.height tall around the centre, must be free and placeable. Every
 * cell is then written, and the earlier states are put back if any write fails.
 */
package dev.belnerix.olympus;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class OlympusColumnItem extends BlockItem {
    public OlympusColumnItem(OlympusColumnBlock block, Item.Properties properties) { super(block, properties); }

    // Clicking the top of an existing column stacks the new one above it.
    @Override public BlockPlaceContext m_7732_(BlockPlaceContext context) {
        // If the click replaces the clicked block, that block is the clicked cell. Otherwise the
        // clicked cell is the neighbour behind the clicked face.
        BlockPos clicked = context.m_7058_() ? context.m_8083_() : context.m_8083_().m_121945_(context.m_43719_().m_122424_());
        BlockState state = context.m_43725_().m_8055_(clicked);
        if (context.m_43719_() == Direction.UP && state.m_60734_() instanceof OlympusColumnBlock column) {
            // The new centre goes height blocks above the clicked column's root. For example,
            // height 2 with the root at y 64 places the new root at y 66.
            return BlockPlaceContext.m_43644_(context, OlympusColumnBlock.root(clicked, state).m_6630_(column.kind.height), Direction.UP);
        }
        return context;
    }

    @Override protected BlockState m_5965_(BlockPlaceContext context) {
        OlympusColumnBlock block = (OlympusColumnBlock)m_40614_();
        Level level = context.m_43725_();
        BlockPos center = context.m_8083_();
        for (int x = -1; x <= 1; x++) for (int y = 0; y < block.kind.height; y++) for (int z = -1; z <= 1; z++) {
            BlockPos pos = center.m_7918_(x, y, z);
            // One blocked position fails the whole placement: it cannot be built on, lies outside
            // the border, is unloaded, holds a block entity, is not replaceable, holds fluid, is
            // not editable by the player, or blocks that cell's shape.
            if (!level.m_46739_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_46805_(pos) || level.m_7702_(pos) != null
                    || !level.m_8055_(pos).m_60629_(context) || !level.m_6425_(pos).m_76178_()
                    || context.m_43723_() != null && !context.m_43723_().m_36204_(pos, context.m_43719_(), context.m_43722_())
                    || !level.m_45752_(block.cell(x, y, z), pos, CollisionContext.m_82749_())) {
                // The message is sent only on the server, so the player sees it once.
                if (context.m_43723_() != null && !level.f_46443_) {
                    context.m_43723_().m_5661_(Component.m_237115_("message.belnerix.column_space"), true);
                }
                // Returning null as the state stops the placement.
                return null;
            }
        }
        return block.m_49966_();
    }

    @Override protected boolean m_7429_(BlockPlaceContext context, BlockState state) {
        Level level = context.m_43725_();
        OlympusColumnBlock block = (OlympusColumnBlock)m_40614_();
        BlockPos center = context.m_8083_();
        // previous records each position's state before it is overwritten, keeping the placement
        // order.
        Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        for (int x = -1; x <= 1; x++) for (int y = 0; y < block.kind.height; y++) for (int z = -1; z <= 1; z++) {
            BlockPos pos = center.m_7918_(x, y, z);
            previous.put(pos, level.m_8055_(pos));
            if (!level.m_7731_(pos, block.cell(x, y, z), 11)) {
                // On a failed write the centre is cleared, and then every recorded position,
                // including the one that failed, is set back to its earlier state.
                level.m_7471_(center, false);
                previous.forEach((p, oldState) -> level.m_7731_(p, oldState, 11));
                return false;
            }
        }
        return true;
    }
}
