// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneLampBlock: a lamp that is lit when powered.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class RedstoneLampBlock extends Block {
    public static final BooleanProperty f_55654_ = BlockStateProperties.f_61443_;
    public RedstoneLampBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Ignores redstone, unlike Minecraft's lamp, so lit changes only when set.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_55654_); }
}
