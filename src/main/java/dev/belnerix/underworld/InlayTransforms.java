/*
 * Applies one of six table-driven transforms to an inlay block state, covering its axis, shape and
 * horizontal facing. apply packs the three properties into a row index and reads a target code
 * from the chosen column. It then unpacks that code back into the three properties and leaves
 * every other property of the state as it was. Rows and codes use the same packing, axis × 16 +
 * shape × 4 + facing, so the table holds 3 × 4 × 4 = 48 states.
 */
package dev.belnerix.underworld;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

final class InlayTransforms {
    /**
     * Decoded with target / 16, in Direction.Axis order X, Y, Z, which is the same ordinal apply
     * reads from the state.
     */
    private static final Direction.Axis[] AXES = {
            Direction.Axis.X,
            Direction.Axis.Y,
            Direction.Axis.Z};
    private static final Direction[] FACINGS = {
            Direction.NORTH,
            Direction.EAST,
            Direction.SOUTH,
            Direction.WEST};
    /**
     * Holds one row per packed state and one column per operation 0 to 5. Column 0 of every row
     * equals that row's own index, so operation 0 returns the state unchanged.
     */
    private static final int[][] TARGET = {
            {0, 32, 0, 32, 0, 0},
            {1, 33, 1, 33, 1, 1},
            {2, 34, 2, 34, 2, 2},
            {3, 35, 3, 35, 3, 3},
            {4, 39, 7, 36, 4, 7},
            {5, 38, 6, 37, 5, 6},
            {6, 37, 5, 38, 6, 5},
            {7, 36, 4, 39, 7, 4},
            {8, 40, 8, 40, 8, 8},
            {9, 43, 11, 41, 9, 11},
            {10, 42, 10, 42, 10, 10},
            {11, 41, 9, 43, 11, 9},
            {12, 44, 12, 44, 12, 12},
            {13, 45, 13, 45, 13, 13},
            {14, 46, 14, 46, 14, 14},
            {15, 47, 15, 47, 15, 15},
            {16, 17, 18, 19, 16, 16},
            {17, 18, 19, 16, 17, 17},
            {18, 19, 16, 17, 18, 18},
            {19, 16, 17, 18, 19, 19},
            {20, 21, 22, 23, 23, 21},
            {21, 22, 23, 20, 22, 20},
            {22, 23, 20, 21, 21, 23},
            {23, 20, 21, 22, 20, 22},
            {24, 25, 26, 27, 24, 26},
            {25, 26, 27, 24, 27, 25},
            {26, 27, 24, 25, 26, 24},
            {27, 24, 25, 26, 25, 27},
            {28, 29, 30, 31, 28, 28},
            {29, 30, 31, 28, 29, 29},
            {30, 31, 28, 29, 30, 30},
            {31, 28, 29, 30, 31, 31},
            {32, 0, 32, 0, 32, 32},
            {33, 1, 33, 1, 33, 33},
            {34, 2, 34, 2, 34, 34},
            {35, 3, 35, 3, 35, 35},
            {36, 4, 39, 7, 39, 36},
            {37, 5, 38, 6, 38, 37},
            {38, 6, 37, 5, 37, 38},
            {39, 7, 36, 4, 36, 39},
            {40, 8, 40, 8, 40, 40},
            {41, 9, 43, 11, 43, 41},
            {42, 10, 42, 10, 42, 42},
            {43, 11, 41, 9, 41, 43},
            {44, 12, 44, 12, 44, 44},
            {45, 13, 45, 13, 45, 45},
            {46, 14, 46, 14, 46, 46},
            {47, 15, 47, 15, 47, 47}};

    static BlockState apply(BlockState state, int operation) {
        int axis = state.m_61143_(UnderworldInlayBlock.f_55923_).ordinal();
        int facing = switch (state.m_61143_(UnderworldInlayBlock.FACING)) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // Only the four facings in FACINGS can be packed, so any other facing is rejected
            // here.
            default -> throw new IllegalArgumentException("Inlay facing must be horizontal");
        };
        // Example: axis Y (1), shape ordinal 1 and EAST (1) give row 16 + 4 + 1 = 21. Operation 1
        // reads 22, which unpacks to Y, shape 1, SOUTH. An operation outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException.
        int target = TARGET[(axis * 16) + (state.m_61143_(UnderworldInlayBlock.SHAPE).ordinal() * 4) + facing][operation];
        return state.m_61124_(UnderworldInlayBlock.f_55923_, AXES[target / 16])
                .m_61124_(UnderworldInlayBlock.SHAPE, UnderworldInlayBlock.InlayShape.values()[(target % 16) / 4])
                .m_61124_(UnderworldInlayBlock.FACING, FACINGS[target % 4]);
    }

    private InlayTransforms() {
    }
}
