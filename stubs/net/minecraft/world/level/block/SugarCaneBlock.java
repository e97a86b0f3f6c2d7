// Stand-in for Minecraft's net.minecraft.world.level.block.SugarCaneBlock: sugar cane, growing upward by age.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * This stub has no random growth or survival checks, unlike the game's sugar cane.
 */
public class SugarCaneBlock extends Block {
    public static final IntegerProperty f_57164_ = BlockStateProperties.f_61410_;
    public SugarCaneBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_57164_); }
}
