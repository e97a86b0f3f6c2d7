// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: a stair block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty f_56844_ = BlockStateProperties.f_61362_;
    private final BlockState base;
    public StairBlock(BlockState base, BlockBehaviour.Properties properties) { super(properties); this.base = base; }
    /**
     * Only facing and waterlogged are registered here, while the game's stairs also have half and
     * shape properties.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56841_, f_56844_); }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_56841_, rotation.m_55954_(state.m_61143_(f_56841_))); }
    @Override public FluidState m_5888_(BlockState state) { return state.m_61143_(f_56844_) ? Fluids.f_76193_.m_76145_() : super.m_5888_(state); }
}
