// Stand-in for Minecraft's net.minecraft.world.level.block.RotatedPillarBlock: a pillar block oriented along an axis.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.core.Direction;

public class RotatedPillarBlock extends Block {
    public RotatedPillarBlock(BlockBehaviour.Properties properties) { super(properties); }
    public static final EnumProperty<Direction.Axis> f_55923_ = BlockStateProperties.f_61365_;
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_55923_); }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        if (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) {
            Direction.Axis a = state.m_61143_(f_55923_);
            return a == Direction.Axis.X ? state.m_61124_(f_55923_, Direction.Axis.Z) : a == Direction.Axis.Z ? state.m_61124_(f_55923_, Direction.Axis.X) : state;
        }
        return state;
    }
}
