// Stand-in for Minecraft's net.minecraft.world.level.block.LadderBlock: a ladder attached to a wall.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LadderBlock extends Block {
    public static final DirectionProperty f_54337_ = HorizontalDirectionalBlock.f_54117_;
    public LadderBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Registers only facing, unlike Minecraft's ladder, which is also waterloggable.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54337_); }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(f_54337_, rotation.m_55954_(state.m_61143_(f_54337_))); }
}
