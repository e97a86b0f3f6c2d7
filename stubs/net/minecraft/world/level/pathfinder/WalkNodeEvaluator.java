// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator: walking pathfinder node rules.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WalkNodeEvaluator {
    /** getFloorLevel: the height an entity stands at in this block (top of the collision shape below if this one is empty). */
    public static double m_77611_(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        VoxelShape shape = level.m_8055_(below).m_60812_(level, below);
        return below.m_123342_() + (shape.m_83281_() ? 0.0D : shape.m_83297_(Direction.Axis.Y));
    }
}
