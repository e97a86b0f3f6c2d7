// Stand-in for Minecraft's net.minecraft.world.level.block.LecternBlock: a lectern.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LecternBlock extends BaseEntityBlock {
    public LecternBlock(BlockBehaviour.Properties properties) { super(properties); }
    public static final DirectionProperty f_54465_ = HorizontalDirectionalBlock.f_54117_;
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54465_); }
    /**
     * Gives no block entity and registers only facing, unlike Minecraft's lectern.
     */
    @Override @Nullable public BlockEntity m_142194_(BlockPos pos, BlockState state) { return null; }
}
