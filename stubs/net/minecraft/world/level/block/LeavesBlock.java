// Stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock: leaves, which decay unless persistent.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LeavesBlock extends Block {
    public LeavesBlock(BlockBehaviour.Properties properties) { super(properties); }
    public static final IntegerProperty f_54418_ = BlockStateProperties.f_61414_;
    public static final BooleanProperty f_54419_ = BlockStateProperties.f_61447_;
    /**
     * No decay or distance updates, unlike Minecraft's leaves.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54418_, f_54419_); }
}
