/*
 * Implements a multi-cell column. Each placed column fills a 3-wide, 3-deep grid that is
 * kind.height cells tall, and every cell stores its place in that grid in three integer
 * properties. The centre bottom cell is the root. root and cell convert between a cell's
 * properties and its offset from the root, and the shape, rotation and mirror handlers work on the
 * same offsets. Breaking or removing any cell takes the rest of the column with it. Scheduled
 * ticks re-check the grid, clearing stray parts and breaking columns whose cells no longer match.
 */
package dev.belnerix.olympus;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OlympusColumnBlock extends Block {
    /**
     * part_x and part_z hold a horizontal offset of -1..1 shifted up by one, so 1 is the centre
     * line. part_y holds the layer above the root, which can only be 0 or 1.
     */
    public static final IntegerProperty X = IntegerProperty.m_61631_("part_x", 0, 2);
    public static final IntegerProperty Y = IntegerProperty.m_61631_("part_y", 0, 1);
    public static final IntegerProperty Z = IntegerProperty.m_61631_("part_z", 0, 2);
    public final ColumnModule kind;

    public OlympusColumnBlock(ColumnModule kind) {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50333_).m_60913_(2F, 6F).m_60999_().m_60955_().m_60960_((state, world, pos) -> false).m_60971_((state, world, pos) -> false));
        this.kind = kind;
        m_49959_(f_49792_.m_61090_().m_61124_(X, 1).m_61124_(Y, 0).m_61124_(Z, 1));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(X, Y, Z); }

    // Position of the centre bottom cell the given part belongs to.
    public static BlockPos root(BlockPos pos, BlockState state) {
        // Example: a part with part_x 2, part_y 1 and part_z 0 at (10,65,10) gives a root at
        // (9,64,11).
        return pos.m_7918_(1 - state.m_61143_(X), -state.m_61143_(Y), 1 - state.m_61143_(Z));
    }

    /**
     * Takes offsets from the root, with x and z in -1..1 and y from 0, and shifts them into the
     * property ranges. cell(0,0,0) is the root state.
     */
    public BlockState cell(int x, int y, int z) {
        return m_49966_().m_61124_(X, x + 1).m_61124_(Y, y).m_61124_(Z, z + 1);
    }

    public static boolean isRoot(BlockState state) {
        return state.m_61143_(X) == 1 && state.m_61143_(Y) == 0 && state.m_61143_(Z) == 1;
    }

    /**
     * Each cell returns only its own slice of the column's shape, looked up by kind and by the
     * cell's offset from the root.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return ColumnShapes.get(kind, state.m_61143_(X) - 1, state.m_61143_(Y), state.m_61143_(Z) - 1);
    }
    @Override public VoxelShape m_7952_(BlockState state, BlockGetter world, BlockPos pos) { return Shapes.m_83040_(); }
    @Override public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }
    @Override public ItemStack m_7397_(BlockGetter world, BlockPos pos, BlockState state) { return new ItemStack(this); }

    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Turns the cell's horizontal offset about the root and stores it shifted back, so every
        // cell of a rotated column lands in the matching slot. part_y is left unchanged.
        BlockPos pos = new BlockPos(state.m_61143_(X) - 1, 0, state.m_61143_(Z) - 1).m_7954_(rotation);
        return state.m_61124_(X, pos.m_123341_() + 1).m_61124_(Z, pos.m_123343_() + 1);
    }

    @Override public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Each mirror flips one horizontal offset: 0 becomes 2, 2 becomes 0, and the centre value
        // 1 stays 1.
        if (mirror == Mirror.LEFT_RIGHT) return state.m_61124_(Z, 2 - state.m_61143_(Z));
        if (mirror == Mirror.FRONT_BACK) return state.m_61124_(X, 2 - state.m_61143_(X));
        return state;
    }

    @Override public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // On the server, breaking a non-root cell also destroys the root on the player's behalf,
        // so the whole column is cleared through the root's removal logic below.
        if (!level.f_46443_ && !isRoot(state)) {
            BlockPos rootPos = root(pos, state);
            BlockState rootState = level.m_8055_(rootPos);
            if (rootState.m_60713_(this) && isRoot(rootState)) {
                level.m_46953_(rootPos, !player.m_7500_() && player.m_36298_(rootState), player);
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Runs only when the cell is replaced by a different block, not when it changes between
        // this block's own states.
        if (!level.f_46443_ && !state.m_60713_(next.m_60734_())) {
            BlockPos rootPos = root(pos, state);
            if (isRoot(state)) {
                // The root clears every other loaded cell whose own root is this position. Cells
                // of a neighbouring column, and positions that are not loaded, are skipped.
                for (int x = -1; x <= 1; x++) for (int y = 0; y < kind.height; y++) for (int z = -1; z <= 1; z++) {
                    BlockPos other = rootPos.m_7918_(x, y, z);
                    if (!other.equals(pos) && level.m_46805_(other)) {
                        BlockState part = level.m_8055_(other);
                        if (part.m_60713_(this) && root(other, part).equals(rootPos)) level.m_7471_(other, false);
                    }
                }
            } else if (level.m_46805_(rootPos)) {
                BlockState rootState = level.m_8055_(rootPos);
                if (rootState.m_60713_(this) && isRoot(rootState)) level.m_46961_(rootPos, true);
            }
        }
        super.m_6810_(state, level, pos, next, moving);
    }

    @Override public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // Validation is put off by two ticks, so that it runs after every cell of a placement has
        // been written rather than part-way through.
        if (!level.f_46443_) level.m_186460_(pos, this, 2);
    }
    @Override public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Any neighbour change also schedules a re-check, which is how the root notices that
        // another cell has gone.
        world.m_186460_(pos, this, 2);
        return state;
    }

    // Removes stray parts and breaks the column once any of its cells no longer matches.
    @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Stops while any of the nine root-layer positions is unloaded, so a column that crosses a
        // chunk edge is not destroyed because part of it can't be read.
        BlockPos rootPos = root(pos, state);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            if (!level.m_46805_(rootPos.m_7918_(x, 0, z))) return;
        }
        // A part whose layer is at or above the kind's height cannot belong to this column, so it
        // is removed without drops.
        if (state.m_61143_(Y) >= kind.height) {
            level.m_7471_(pos, false);
            return;
        }
        BlockState rootState = level.m_8055_(rootPos);
        // If the root is missing or is not a root cell, this part is a stray and is removed
        // silently.
        if (!rootState.m_60713_(this) || !isRoot(rootState)) {
            level.m_7471_(pos, false);
            return;
        }
        // Only the root checks the full grid, so a broken column is destroyed, with drops, just
        // once.
        if (!isRoot(state)) return;
        for (int x = -1; x <= 1; x++) for (int y = 0; y < kind.height; y++) for (int z = -1; z <= 1; z++) {
            BlockPos other = rootPos.m_7918_(x, y, z);
            BlockState part = level.m_8055_(other);
            // The whole state is compared, so a cell of this block sitting in the wrong slot also
            // counts as a mismatch.
            if (!part.equals(cell(x, y, z))) {
                level.m_46961_(rootPos, true);
                return;
            }
        }
    }
}
