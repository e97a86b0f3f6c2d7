/*
 * Precomputes collision shapes for every column module in each of 18 neighbour cells: x and z from
 * -1 to 1, and y 0 or 1. This lets a column up to three blocks wide and two blocks tall be split
 * across blocks. The static block builds each module's profile from its bands, clips it to each
 * cell with add, and stores it. get is then a plain array lookup.
 */
package dev.belnerix.olympus;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ColumnShapes {
    private static final VoxelShape[][] CACHE = new VoxelShape[ColumnModule.values().length][18];

    static {
        for (ColumnModule kind : ColumnModule.values()) {
            for (int x = -1; x <= 1; x++) {
                for (int y = 0; y < 2; y++) {
                    for (int z = -1; z <= 1; z++) {
                        VoxelShape shape = Shapes.m_83040_();
                        for (double[] band : bands(kind)) {
                            // Clips the band to this cell's height. For example, the BASE band
                            // 1.44 to 1.64 is skipped in cell y=0, because top becomes 1, which is
                            // not greater than 1.44.
                            double bottom = Math.max(y, band[0]), top = Math.min(y + 1, band[1]);
                            if (top <= bottom) continue;
                            double radius = band[2];
                            if (band[3] == 0D) {
                                // A square band is a box centred on the middle of the origin cell.
                                // For example, radius 1.5 spans from -1 to 2 on x and z.
                                shape = add(shape, .5 - radius, bottom, .5 - radius, .5 + radius, top, .5 + radius, x, y, z);
                            } else {
                                int slices = 24;
                                for (int i = 0; i < slices; i++) {
                                    // A rounded band is cut into 24 strips along z. Each strip's
                                    // half-width on x comes from the strip edge nearest the
                                    // centre, so each strip covers the full circle over its span.
                                    // For example, with radius .88, strip 0 runs from -.88 to
                                    // about -.807 and has a half-width of about .352.
                                    double from = -radius + 2.0 * radius * i / slices, to = -radius + 2.0 * radius * (i + 1) / slices;
                                    double near = Math.min(Math.abs(from), Math.abs(to));
                                    // A strip that crosses the centre line gets the full radius.
                                    if (from <= 0 && to >= 0) near = 0;
                                    double width = Math.sqrt(Math.max(0, radius * radius - near * near));
                                    shape = add(shape, .5 - width, bottom, .5 + from, .5 + width, top, .5 + to, x, y, z);
                                }
                            }
                        }
                        CACHE[kind.ordinal()][index(x, y, z)] = shape.m_83296_();
                    }
                }
            }
        }
    }

    /**
     * Packs the offsets into 0 to 17. For example, (-1,0,-1) gives 0 and (1,1,1) gives 17.
     */
    private static int index(int x, int y, int z) { return ((x + 1) * 6) + (y * 3) + z + 1; }

    /**
     * Callers must stay within x and z from -1 to 1 and y from 0 to 1. Other values either land in
     * another cell's slot or throw.
     */
    static VoxelShape get(ColumnModule kind, int x, int y, int z) {
        return CACHE[kind.ordinal()][index(x, y, z)];
    }

    private static VoxelShape add(VoxelShape shape, double minX, double minY, double minZ,
                                  double maxX, double maxY, double maxZ, int cellX, int cellY, int cellZ) {
        // Clamps the box, which is given in coordinates relative to the origin cell, to the target
        // cell. It then shifts the box into that cell's 0 to 1 space. A box that ends up empty
        // leaves the shape unchanged.
        minX = Math.max(minX, cellX); minY = Math.max(minY, cellY); minZ = Math.max(minZ, cellZ);
        maxX = Math.min(maxX, cellX + 1); maxY = Math.min(maxY, cellY + 1); maxZ = Math.min(maxZ, cellZ + 1);
        return maxX > minX && maxY > minY && maxZ > minZ
            ? Shapes.m_83110_(shape, Shapes.m_83048_(minX - cellX, minY - cellY, minZ - cellZ, maxX - cellX, maxY - cellY, maxZ - cellZ))
            : shape;
    }

    /** [bottom, top, radius, rounded] */
    private static double[][] bands(ColumnModule kind) {
        return switch (kind) {
            case BASE -> new double[][] {
                {0,.26,1.50,0},{.26,.41,1.43,0},{.41,.69,1.31,1},{.69,1.44,1.12,0},
                {1.44,1.64,1.23,0},{1.64,1.81,1.34,0},{1.81,1.93,1.43,0},{1.93,2,.94,1}};
            case BOTTOM -> new double[][]{{0,.28,.98,1},{.28,1,.88,1}};
            case SHAFT -> new double[][]{{0,1,.88,1}};
            case TOP -> new double[][]{{0,.72,.88,1},{.72,.93,.98,1},{.93,1,.93,1}};
            case CAPITAL -> new double[][]{{0,.22,.99,1},{.22,.68,1.08,0},{.68,1.62,1.30,0},{1.62,1.82,1.39,0},{1.82,2,1.475,0}};
        };
    }
}
