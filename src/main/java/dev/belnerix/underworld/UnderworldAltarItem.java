/*
 * Places the two-cell altar. m_5965_ builds the lower state facing opposite to context.m_8125_()
 * and returns it only when UnderworldPlacement.check accepts both cells, using the altar_space
 * message key; otherwise it returns null. m_7429_ then passes the same two cells, built from the
 * received state, to UnderworldPlacement.place.
 */
package dev.belnerix.underworld;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class UnderworldAltarItem extends UnderworldBlockItem {
    public UnderworldAltarItem(UnderworldAltarBlock block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * The lower cell goes at the placement position and the upper cell one m_7494_ step above it.
     * The upper cell is a copy of the lower state with HALF UPPER, so facing and ritual state
     * match.
     */
    private List<UnderworldPlacement.Cell> cells(BlockPlaceContext context, BlockState lower) {
        return List.of(
                new UnderworldPlacement.Cell(context.m_8083_(), lower),
                new UnderworldPlacement.Cell(context.m_8083_().m_7494_(),
                        lower.m_61124_(UnderworldAltarBlock.HALF, DoubleBlockHalf.UPPER)));
    }

    @Override
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState lower = m_40614_().m_49966_()
                .m_61124_(UnderworldAltarBlock.FACING, context.m_8125_().m_122424_());
        return UnderworldPlacement.check(context, cells(context, lower),
                "message.belnerix.underworld.altar_space") ? lower : null;
    }

    @Override
    protected boolean m_7429_(BlockPlaceContext context, BlockState state) {
        return UnderworldPlacement.place(context, cells(context, state));
    }
}
