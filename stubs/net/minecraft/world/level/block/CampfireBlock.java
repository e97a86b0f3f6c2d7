// Stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock: a campfire (lit or not).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class CampfireBlock extends BaseEntityBlock {
    public CampfireBlock(BlockBehaviour.Properties properties) { super(properties); }
    public static final BooleanProperty f_51227_ = BlockStateProperties.f_61443_;
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_51227_); }
    /**
     * Gives no block entity, unlike Minecraft's campfire, which creates one.
     */
    @Override @Nullable public BlockEntity m_142194_(BlockPos pos, BlockState state) { return null; }
}
