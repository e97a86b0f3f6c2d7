/*
 * Base for oracle blocks that refuse piston pushes and entity destruction, with a helper that
 * turns a north-facing shape to face any horizontal direction.
 */
package dev.belnerix.delphi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Blocks that pistons cannot push and entities cannot destroy. */
public class OracleProtectedBlock extends Block {
    protected OracleProtectedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }
    @Override public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return false; }

    /** Rotates a shape given for NORTH, a quarter turn at a time, to face the given horizontal direction. */
    static VoxelShape turn(VoxelShape north, Direction direction) {
        // EAST takes one quarter turn, SOUTH two and WEST three; NORTH and every other direction
        // keep the shape as given.
        for (int turns = switch (direction) {
            case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0;
        }; turns-- > 0;) {
            VoxelShape[] out = {Shapes.m_83040_()};
            // Each box maps to (1 − z2, y1, x1, 1 − z1, y2, x2). out is a one-element array so the
            // lambda can grow the shape box by box. Example: a box spanning z from 13/16 to 1
            // spans x from 0 to 3/16 after one turn.
            north.m_83286_((x1, y1, z1, x2, y2, z2) -> out[0] = Shapes.m_83110_(out[0],
                    Shapes.m_83048_(1 - z2, y1, x1, 1 - z1, y2, x2)));
            north = out[0];
        }
        return north.m_83296_();
    }
}
