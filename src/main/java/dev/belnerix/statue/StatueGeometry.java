package dev.belnerix.statue;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision outline of a whole statue, split into the 3×HEIGHT×3 cells it occupies. Boxes are in
 * pixels relative to the main block's corner, so x and z run -16..32, and are given for a statue
 * facing north; other facings turn them about the main block's centre.
 */
final class StatueGeometry {
    private static final int CELLS = 3 * StatueBlock.HEIGHT * 3;
    /**
     * Indexed by kind, quarter turns clockwise from north, then cell; filled once, so shape()
     * returns shared instances.
     */
    private static final VoxelShape[][][] CACHE = new VoxelShape[StatueKind.values().length][4][CELLS];

    static {
        for (StatueKind kind : StatueKind.values()) {
            for (int turns = 0; turns < 4; turns++) {
                for (int x = -1; x <= 1; x++) for (int y = 0; y < StatueBlock.HEIGHT; y++) for (int z = -1; z <= 1; z++) {
                    VoxelShape shape = Shapes.m_83040_();
                    for (int[] box : boxes(kind)) shape = add(shape, turn(box, turns), x, y, z);
                    CACHE[kind.ordinal()][turns][index(x, y, z)] = shape.m_83296_();
                }
            }
        }
    }

    private StatueGeometry() {}

    /**
     * x and z are offsets -1..1 from the main block and y is 0..HEIGHT-1. For example, the main
     * block itself (0, 0, 0) gets the middle of the plinth.
     */
    static VoxelShape shape(StatueKind kind, Direction facing, int x, int y, int z) {
        return CACHE[kind.ordinal()][turns(facing)][index(x, y, z)];
    }

    private static int index(int x, int y, int z) { return ((x + 1) * StatueBlock.HEIGHT + y) * 3 + z + 1; }

    private static int turns(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * Turns a box clockwise about the main block's vertical centre line, at pixel 8 on x and z:
     * one turn maps (x, z) to (16 - z, x), so the front at low z moves to high x, i.e. east.
     */
    private static int[] turn(int[] box, int turns) {
        int x0 = box[0], z0 = box[2], x1 = box[3], z1 = box[5];
        for (int i = 0; i < turns; i++) {
            int nx0 = 16 - z1, nx1 = 16 - z0;
            z0 = x0; z1 = x1;
            x0 = nx0; x1 = nx1;
        }
        return new int[] {x0, box[1], z0, x1, box[4], z1};
    }

    private static VoxelShape add(VoxelShape shape, int[] box, int cellX, int cellY, int cellZ) {
        // Clips the box to the cell, then shifts it into the cell's local 0..1 space.
        double minX = Math.max(box[0], cellX * 16), minY = Math.max(box[1], cellY * 16), minZ = Math.max(box[2], cellZ * 16);
        double maxX = Math.min(box[3], cellX * 16 + 16), maxY = Math.min(box[4], cellY * 16 + 16), maxZ = Math.min(box[5], cellZ * 16 + 16);
        if (maxX <= minX || maxY <= minY || maxZ <= minZ) return shape;
        return Shapes.m_83110_(shape, Shapes.m_83048_(minX / 16 - cellX, minY / 16 - cellY, minZ / 16 - cellZ,
                maxX / 16 - cellX, maxY / 16 - cellY, maxZ / 16 - cellZ));
    }

    /**
     * {minX, minY, minZ, maxX, maxY, maxZ} in pixels. Every kind stands on the same stepped plinth;
     * the figure is 106 pixels tall, ending just under the top cell. Robed goddesses are wide at
     * the hem, armoured heroes at the shoulders.
     */
    private static int[][] boxes(StatueKind kind) {
        return switch (kind) {
            case HEBE, ARTEMIS -> new int[][] {
                    {-16, 0, -16, 32, 8, 32}, {-12, 8, -12, 28, 16, 28},
                    {-6, 16, -2, 22, 60, 18}, {-4, 60, 0, 20, 88, 16}, {2, 88, 2, 14, 106, 14}};
            case ARES, ACHILLES -> new int[][] {
                    {-16, 0, -16, 32, 8, 32}, {-12, 8, -12, 28, 16, 28},
                    {-4, 16, 0, 20, 56, 16}, {-10, 56, -2, 26, 88, 18}, {2, 88, 2, 14, 106, 14}};
        };
    }
}
