/*
 * Two-cell altar whose lower half (HALF LOWER) is the root, with the upper half at the root's
 * m_7494_ position; both halves carry the same FACING and a three-step RitualState. Each handler
 * resolves the root through root and checks that both cells are this block with the expected
 * halves before acting. setRitualState writes both cells together, and the scheduled tick rewrites
 * the upper cell from the lower one, so the lower half holds the authoritative state. When either
 * half turns into a different block, the partner is cleared too, unless
 * UnderworldPlacement.restoring is true. Collision shapes are built once per half and facing.
 */
package dev.belnerix.underworld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class UnderworldAltarBlock extends Block {
    /**
     * Each value serializes under the lowercase name given to it, which is returned by m_7912_.
     */
    public enum RitualState implements StringRepresentable {
        INACTIVE("inactive"),
        RESONATING("resonating"),
        ACTIVE("active");

        private final String name;

        RitualState(String name) {
            this.name = name;
        }

        public String m_7912_() {
            return name;
        }

        /**
         * Cycles with modulo, so ACTIVE (ordinal 2) gives (2 + 1) % 3 = 0, which is INACTIVE.
         */
        public RitualState next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    public static final EnumProperty<RitualState> STATE = EnumProperty.m_61587_("state", RitualState.class);
    /**
     * Indexed as [0 for the root, 1 for the upper half][FACING's m_122416_ value] and built once
     * when the class loads.
     */
    private static final VoxelShape[][] SHAPES = shapes();

    public UnderworldAltarBlock() {
        super(UnderworldRegistry.stone()
                .m_60955_()
                .m_60960_((s, w, p) -> false)
                .m_60971_((s, w, p) -> false));
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(STATE, RitualState.INACTIVE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, HALF, STATE);
    }

    /**
     * A lower half is its own root; for an upper half the root is one m_7495_ step away, the
     * inverse of the m_7494_ step used to place it. The cell at the result is not checked here.
     */
    public static BlockPos root(BlockPos pos, BlockState state) {
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
    }

    public static boolean isRoot(BlockState state) {
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        // The column comes from FACING's m_122416_, the same slot shapes() filled for that
        // direction.
        return SHAPES[isRoot(state) ? 0 : 1][state.m_61143_(FACING).m_122416_()];
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // A mirror is turned into a rotation of the current facing and handled by m_6843_.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    /**
     * Works from either half. It resolves the root and requires a lower half there and an upper
     * half of this block one m_7494_ step above, returning false without changes otherwise. The
     * upper cell is written as a copy of the new lower state with HALF UPPER, so it cannot drift
     * from the root.
     */
    public boolean setRitualState(Level level, BlockPos pos, RitualState visual) {
        BlockState clicked = level.m_8055_(pos);
        if (!clicked.m_60713_(this)) return false;
        BlockPos lowerPos = root(pos, clicked);
        BlockState lower = level.m_8055_(lowerPos);
        BlockState upper = level.m_8055_(lowerPos.m_7494_());
        if (!lower.m_60713_(this) || !isRoot(lower)
                || !upper.m_60713_(this) || isRoot(upper)) return false;
        BlockState next = lower.m_61124_(STATE, visual);
        level.m_7731_(lowerPos, next, 3);
        level.m_7731_(lowerPos.m_7494_(), next.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
        return true;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Acts only when player.m_36326_() holds and the stack in the hand is m_41619_. The state
        // change runs only when level.f_46443_ is false, while the result is built from the same
        // flag on both sides.
        if (player.m_36326_() && player.m_21120_(hand).m_41619_()) {
            if (!level.f_46443_) {
                BlockState lower = level.m_8055_(root(pos, state));
                if (lower.m_60713_(this) && isRoot(lower))
                    setRitualState(level, pos, lower.m_61143_(STATE).next());
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking the upper half also breaks the root through m_46953_. Whether that passes true
        // depends on the player not being m_7500_ and m_36298_ accepting the lower state.
        if (!level.f_46443_ && !isRoot(state)) {
            BlockPos lowerPos = root(pos, state);
            BlockState lower = level.m_8055_(lowerPos);
            if (lower.m_60713_(this) && isRoot(lower))
                level.m_46953_(lowerPos, !player.m_7500_() && player.m_36298_(lower), player);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Skipped when the new state is still this block, so ritual state changes do not tear the
        // pair down. Also skipped while UnderworldPlacement.restoring is true for the level.
        if (!level.f_46443_ && !state.m_60713_(next.m_60734_()) && !UnderworldPlacement.restoring(level)) {
            BlockPos lowerPos = root(pos, state);
            // Losing the root clears the upper cell with m_7471_, while losing the upper cell
            // destroys the root with m_46961_(lowerPos, true).
            if (isRoot(state)) {
                BlockState upper = level.m_8055_(lowerPos.m_7494_());
                if (upper.m_60713_(this) && !isRoot(upper))
                    level.m_7471_(lowerPos.m_7494_(), false);
            } else {
                BlockState lower = level.m_8055_(lowerPos);
                if (lower.m_60713_(this) && isRoot(lower))
                    level.m_46961_(lowerPos, true);
            }
        }
        super.m_6810_(state, level, pos, next, moving);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // Placement and every neighbour update only schedule this block through m_186460_. m_7417_
        // returns the state unchanged, so all pair validation is left to m_213897_.
        if (!level.f_46443_) level.m_186460_(pos, this, 2);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        level.m_186460_(pos, this, 2);
        return state;
    }

    /**
     * Repairs the pair on each scheduled tick. With a valid root and an upper half above it, the
     * upper cell is rewritten only when it differs from the root state with HALF UPPER, which
     * resyncs FACING and STATE. A root without an upper partner is destroyed, and a ticked cell
     * whose root is missing or not a lower half is removed.
     */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos lowerPos = root(pos, state);
        BlockState lower = level.m_8055_(lowerPos);
        BlockState upper = level.m_8055_(lowerPos.m_7494_());
        if (lower.m_60713_(this) && isRoot(lower)) {
            if (upper.m_60713_(this) && !isRoot(upper)) {
                BlockState expected = lower.m_61124_(HALF, DoubleBlockHalf.UPPER);
                if (!upper.equals(expected))
                    level.m_7731_(lowerPos.m_7494_(), expected, 3);
            } else {
                level.m_46961_(lowerPos, true);
            }
        } else {
            level.m_7471_(pos, false);
        }
    }

    /**
     * Boxes use coordinates from 0 to 16 and describe the NORTH orientation, which is rotation 0.
     * Each turn maps (x1, y1, z1, x2, y2, z2) to (16 − z2, y1, x1, 16 − z1, y2, x2), keeping each
     * minimum below its maximum. Example: the first base box becomes (0.64, 0, 0.32, 15.36, 1.76,
     * 15.68).
     */
    private static VoxelShape[][] shapes() {
        double[][][] boxes = {
                {{0.32, 0, 0.64, 15.68, 1.76, 15.36},     // base
                        {1.28, 1.76, 1.6, 14.72, 3.44, 14.4},
                        {2.75, 3.44, 3.05, 13.25, 12.8, 12.75},
                        {0.64, 12.8, 1.28, 15.36, 15.152, 14.72},
                        {3.2, 15.152, 4.64, 12.8, 16, 11.36}},
                {{3.2, 0, 4.64, 12.8, 1.68, 11.36},  // upper half
                        {3.68, 1.68, 3.68, 12.32, 4.64, 12.32},
                        {3.7, 2.7, 6.95, 6, 7.3, 9.15},
                        {1.25, 6.7, 6.95, 4.1, 12.1, 9.15},
                        {1.4, 11.6, 6.95, 5.1, 15.9, 9.15},
                        {10, 2.7, 6.95, 12.3, 7.3, 9.15},
                        {11.9, 6.7, 6.95, 14.75, 12.1, 9.15},
                        {10.9, 11.6, 6.95, 14.6, 15.9, 9.15},
                        {1.4, 13.08, 7.05, 14.6, 14.19, 8.25}}
        };
        VoxelShape[][] result = new VoxelShape[2][4];
        Direction[] directions = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        for (int half = 0; half < 2; half++) {
            for (int rotation = 0; rotation < 4; rotation++) {
                VoxelShape shape = Shapes.m_83040_();
                for (double[] box : boxes[half]) {
                    double[] b = box.clone();
                    for (int turn = 0; turn < rotation; turn++)
                        b = new double[]{16 - b[5], b[1], b[0], 16 - b[2], b[4], b[3]};
                    shape = Shapes.m_83110_(shape,
                            m_49796_(b[0], b[1], b[2], b[3], b[4], b[5]));
                }
                // Stored under the direction's m_122416_ value, so m_5940_ can index it directly
                // with FACING.
                result[half][directions[rotation].m_122416_()] = shape.m_83296_();
            }
        }
        return result;
    }
}
