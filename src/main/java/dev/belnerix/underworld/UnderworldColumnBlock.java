/*
 * Places, checks and tears down a column whose footprint is a 3x3 grid of cells. Each cell records
 * its grid place in part_x and part_z (0–2, where 1 is the centre), plus part_y. Any cell finds
 * the centre through root. Removing the centre clears the other eight cells, and removing any
 * other cell breaks the centre. Placement and neighbour changes queue a recheck through m_186460_,
 * and m_213897_ removes stray or incomplete parts. Rotation and mirroring remap the grid indices,
 * so a transformed cell still points at the same centre.
 */
package dev.belnerix.underworld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class UnderworldColumnBlock extends Block {
    /**
     * Grid column of this cell within the 3x3 footprint; its offset from the centre is part_x
     * minus 1.
     */
    public static final IntegerProperty X = IntegerProperty.m_61631_("part_x", 0, 2);
    public static final IntegerProperty Y = IntegerProperty.m_61631_("part_y", 0, 1);
    public static final IntegerProperty Z = IntegerProperty.m_61631_("part_z", 0, 2);
    /**
     * Built once when the class loads, indexed [part_x][part_z], and only used for cells with
     * part_y 0.
     */
    private static final VoxelShape[][] SHAPES = shapes();

    public UnderworldColumnBlock() {
        super(UnderworldRegistry.stone().m_60955_()
                .m_60960_((s, w, p) -> false)
                .m_60971_((s, w, p) -> false));
        // The default state is the centre cell (1, 0, 1), which is exactly what isRoot tests for
        // and what cell(0, 0) returns.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(X, 1)
                .m_61124_(Y, 0)
                .m_61124_(Z, 1));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(X, Y, Z);
    }

    /** Centre cell of the 3x3 grid containing the given part. */
    public static BlockPos root(BlockPos pos, BlockState state) {
        // Undoes the cell's offset: part_x 0, part_y 0, part_z 2 at (10, 64, 10) gives the offset
        // (1, 0, -1), so the centre is at (11, 64, 9).
        return pos.m_7918_(1 - state.m_61143_(X), -state.m_61143_(Y), 1 - state.m_61143_(Z));
    }

    public static boolean isRoot(BlockState state) {
        return state.m_61143_(X) == 1 && state.m_61143_(Y) == 0 && state.m_61143_(Z) == 1;
    }

    public BlockState cell(int dx, int dz) {
        // Turns an offset from the centre in -1..1 into a 0..2 index, so cell(-1, 1) has part_x 0
        // and part_z 2; part_y stays at the default 0.
        return m_49966_().m_61124_(X, dx + 1).m_61124_(Z, dz + 1);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Only cells with part_y 0 get their slice of the circle; every other cell returns the
        // empty shape.
        return state.m_61143_(Y) == 0
                ? SHAPES[state.m_61143_(X)][state.m_61143_(Z)]
                : Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    /** Hides the faces between matching cells of columns stacked on each other. */
    @Override
    public boolean m_6104_(BlockState state, BlockState neighbor, Direction direction) {
        // Only vertical neighbours qualify, and only when both are part_y 0 cells of this block
        // with equal part_x and part_z, which means the same slice of two stacked columns.
        if (direction.m_122434_() == Direction.Axis.Y
                && neighbor.m_60713_(this)
                && state.m_61143_(Y) == 0
                && neighbor.m_61143_(Y) == 0
                && state.m_61143_(X).equals(neighbor.m_61143_(X))
                && state.m_61143_(Z).equals(neighbor.m_61143_(Z))) {
            return true;
        }
        return super.m_6104_(state, neighbor, direction);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Maps the index to an offset, rotates it and maps it back. part_x 2, part_z 1 is offset
        // (1, 0); a clockwise quarter turn gives (0, 1), which becomes part_x 1, part_z 2.
        BlockPos offset = new BlockPos(state.m_61143_(X) - 1, 0, state.m_61143_(Z) - 1)
                .m_7954_(rotation);
        return state.m_61124_(X, offset.m_123341_() + 1).m_61124_(Z, offset.m_123343_() + 1);
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Each mirror flips one index about the centre, swapping 0 and 2 and leaving 1 unchanged.
        if (mirror == Mirror.LEFT_RIGHT) return state.m_61124_(Z, 2 - state.m_61143_(Z));
        if (mirror == Mirror.FRONT_BACK) return state.m_61124_(X, 2 - state.m_61143_(X));
        return state;
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // On the server, breaking an outer cell also breaks the centre. Drops are requested only
        // when m_7500_ is false for the player and m_36298_ accepts the centre state, so any drop
        // comes from the centre.
        if (!level.f_46443_ && !isRoot(state)) {
            BlockPos root = root(pos, state);
            BlockState rootState = level.m_8055_(root);
            if (rootState.m_60713_(this) && isRoot(rootState)) {
                level.m_46953_(root, !player.m_7500_() && player.m_36298_(rootState), player);
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Skip the cascade while a failed placement is being rolled back.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_()) && !UnderworldPlacement.restoring(level)) {
            // The condition above lets the cascade run only on the server, only when pos becomes a
            // different block rather than this block changing state, and never during a rollback.
            BlockPos root = root(pos, state);
            if (isRoot(state)) {
                // The centre was removed: clear each loaded cell of the grid whose own root is
                // this centre, so cells belonging to a neighbouring column are left alone.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    BlockPos q = root.m_7918_(dx, 0, dz);
                    if (!q.equals(pos) && level.m_46805_(q)) {
                        BlockState part = level.m_8055_(q);
                        if (part.m_60713_(this) && root(q, part).equals(root)) level.m_7471_(q, false);
                    }
                }
            } else if (level.m_46805_(root)) {
                BlockState rootState = level.m_8055_(root);
                if (rootState.m_60713_(this) && isRoot(rootState)) level.m_46961_(root, true);
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // Each newly placed cell is queued for the m_213897_ check, so a part placed on its own is
        // caught.
        if (!level.f_46443_) level.m_186460_(pos, this, 2);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                                  LevelAccessor level, BlockPos pos, BlockPos nbr) {
        // Any neighbour change queues the same check; the state itself is returned unchanged.
        level.m_186460_(pos, this, 2);
        return state;
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos root = root(pos, state);
        // Waits until all nine positions around the centre are loaded, so a column at an unloaded
        // edge is not torn down.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (!level.m_46805_(root.m_7918_(dx, 0, dz))) return;
        }
        // The checks run in order: a part_y other than 0 is removed first, then a cell whose
        // centre is missing or is not a centre.
        if (state.m_61143_(Y) != 0) {
            level.m_7471_(pos, false);
            return;
        }
        BlockState rootState = level.m_8055_(root);
        if (!rootState.m_60713_(this) || !isRoot(rootState)) {
            level.m_7471_(pos, false);
            return;
        }
        // Only the centre checks the whole grid. Any cell that differs from cell(dx, dz) breaks
        // the centre with drops, and the removal cascade clears the rest.
        if (!isRoot(state)) return;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (!level.m_8055_(root.m_7918_(dx, 0, dz)).equals(cell(dx, dz))) {
                level.m_46961_(root, true);
                return;
            }
        }
    }

    /**
     * Cuts a circle of radius 0.78 around the centre cell into 32 slices and splits
     * them into the collision shape of each of the nine cells.
     */
    private static VoxelShape[][] shapes() {
        // Cuts the span a from -0.28 to 1.28 into 32 steps of 0.04875. For each step, the circle
        // around 0.5 with radius 0.78 gives the half-width of that step, and the step is clipped
        // to the cell and moved into its local 0..1 range. For the first step and dx = -1, the
        // midpoint is -0.2556 and half is 0.1935, so the box runs x 0.72–0.769 and z
        // 0.3065–0.6935.
        VoxelShape[][] shapes = new VoxelShape[3][3];
        double centerX = 0.5;
        double radius = 0.78;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            VoxelShape shape = Shapes.m_83040_();
            int slices = 32;
            for (int i = 0; i < slices; i++) {
                double a = -0.28 + 1.56 * i / slices;
                double b = -0.28 + 1.56 * (i + 1) / slices;
                double y = (a + b) / 2;
                double dy = y - centerX;
                double half = Math.sqrt(radius * radius - dy * dy);
                double x0 = Math.max(a, dx);
                double x1 = Math.min(b, dx + 1);
                double z0 = Math.max(0.5 - half, dz);
                double z1 = Math.min(0.5 + half, dz + 1);
                if (x1 > x0 && z1 > z0) {
                    shape = Shapes.m_83110_(shape, Shapes.m_83048_(x0 - dx, 0, z0 - dz, x1 - dx, 1, z1 - dz));
                }
            }
            // Stored under [dx + 1][dz + 1], which matches the part_x and part_z of that cell.
            shapes[dx + 1][dz + 1] = shape.m_83296_();
        }
        return shapes;
    }
}
