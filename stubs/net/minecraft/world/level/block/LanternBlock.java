// Stand-in for Minecraft's net.minecraft.world.level.block.LanternBlock: a lantern, standing or hanging.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class LanternBlock extends Block {
    public static final BooleanProperty f_153459_ = BlockStateProperties.f_61435_;
    public static final BooleanProperty f_153460_ = BlockStateProperties.f_61362_;
    public LanternBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_153459_, f_153460_); }
    @Override public FluidState m_5888_(BlockState state) { return state.m_61143_(f_153460_) ? Fluids.f_76193_.m_76145_() : super.m_5888_(state); }
}
