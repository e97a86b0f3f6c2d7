// Stand-in for Minecraft's net.minecraft.world.level.block.RespawnAnchorBlock: a respawn anchor holding charges.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class RespawnAnchorBlock extends Block {
    public static final IntegerProperty f_55833_ = BlockStateProperties.f_61420_;
    public RespawnAnchorBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * No glowstone charging or use, unlike Minecraft's anchor.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_55833_); }
}
