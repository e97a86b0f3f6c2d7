/*
 * Defines a block whose state holds a cell position from 0 to 6 on each axis of a 7x7 grid. Each
 * cell has a precomputed shape, built from the ColumnGeometry boxes of one kind. cell and occupied
 * take offsets -3..3 around the centre and map them to the same x*7+z index that the state-based
 * overrides use.
 */
package dev.belnerix.sanctuary.continent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One cell of a 7x7 colossal column; each cell's shape is the union of its geometry boxes. */
public final class GiantColumnBlock extends Block {
    public static final IntegerProperty X = IntegerProperty.m_61631_("cell_x", 0, 6);
    public static final IntegerProperty Z = IntegerProperty.m_61631_("cell_z", 0, 6);
    /**
     * Indexed by cellX*7 + cellZ; for example, offset (1, -2) is cell (4, 1), index 29.
     */
    private final VoxelShape[] shapes = new VoxelShape[49];

    public GiantColumnBlock(int kind) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50333_).m_60913_(2.5f, 9.0f));
        for (int i = 0; i < 49; i++) {
            // Each cell starts empty and unions in its boxes, so a cell without boxes stays empty.
            VoxelShape shape = Shapes.m_83040_();
            for (int[] box : ColumnGeometry.BOXES[kind][i]) {
                shape = Shapes.m_83110_(shape,
                    Block.m_49796_(box[0], box[1], box[2], box[3], box[4], box[5]));
            }
            shapes[i] = shape.m_83296_();
        }
        // The default state is the centre cell (3, 3).
        m_49959_(f_49792_.m_61090_().m_61124_(X, 3).m_61124_(Z, 3));
    }

    public BlockState cell(int dx, int dz) {
        return m_49966_().m_61124_(X, dx + 3).m_61124_(Z, dz + 3);
    }

    /**
     * Offsets must lie in -3..3 to match the 0..6 property range used by cell.
     */
    public boolean occupied(int dx, int dz) { return !shapes[(dx + 3) * 7 + dz + 3].m_83281_(); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(X, Z); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[state.m_61143_(X) * 7 + state.m_61143_(Z)];
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return !Block.m_49916_(shapes[state.m_61143_(X) * 7 + state.m_61143_(Z)]);
    }
}
