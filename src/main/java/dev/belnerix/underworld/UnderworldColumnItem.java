/*
 * Places a whole column at once. A click on a column's top face is redirected to the space above
 * its centre. UnderworldPlacement.check tests all nine cells before a state is returned, and
 * UnderworldPlacement.place then sets them.
 */
package dev.belnerix.underworld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

public final class UnderworldColumnItem extends UnderworldBlockItem {
    public UnderworldColumnItem(UnderworldColumnBlock block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public BlockPlaceContext m_7732_(BlockPlaceContext context) {
        // clicked is the context position itself when m_7058_ holds; otherwise it is the neighbour
        // back across the clicked face.
        BlockPos clicked = context.m_7058_()
                ? context.m_8083_()
                : context.m_8083_().m_121945_(context.m_43719_().m_122424_());
        BlockState clickedState = context.m_43725_().m_8055_(clicked);
        // Clicking the top of a column stacks the new one above its centre cell.
        if (context.m_43719_() == Direction.UP && clickedState.m_60713_(m_40614_())) {
            return BlockPlaceContext.m_43644_(context,
                    UnderworldColumnBlock.root(clicked, clickedState).m_7494_(), Direction.UP);
        }
        return context;
    }

    private List<UnderworldPlacement.Cell> cells(BlockPlaceContext context) {
        UnderworldColumnBlock column = (UnderworldColumnBlock) m_40614_();
        List<UnderworldPlacement.Cell> cells = new ArrayList<>();
        // The centre goes first with the default state, then the eight outer cells with their grid
        // indices; place sets them in this order and rolls back in it.
        cells.add(new UnderworldPlacement.Cell(context.m_8083_(), column.m_49966_()));
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dz == 0) continue;
            cells.add(new UnderworldPlacement.Cell(context.m_8083_().m_7918_(dx, 0, dz), column.cell(dx, dz)));
        }
        return cells;
    }

    @Override
    protected BlockState m_5965_(BlockPlaceContext context) {
        // Returning null when any cell is blocked stops the placement; check also sends the
        // message key to the player.
        return UnderworldPlacement.check(context, cells(context),
                "message.belnerix.underworld.column_space")
                ? m_40614_().m_49966_() : null;
    }

    @Override
    protected boolean m_7429_(BlockPlaceContext context, BlockState state) {
        // The state argument is not used; the cell list is rebuilt from the context.
        return UnderworldPlacement.place(context, cells(context));
    }
}
