/*
 * Fixed marsh geometry relative to its origin: block offsets of the footprint and the nine
 * template modules that tile it. It also provides the chunk-range and bitmask helpers that track
 * which footprint chunks exist, a terrain suitability test and the shore height blend.
 */
package dev.belnerix.lerna;

import java.util.List;

public final class LernaLayout {
    /**
     * The footprint spans x -56..55 (112 blocks) and z -52..51 (104 blocks) around the origin; y
     * runs from -16 to +27.
     */
    public static final int MIN_X = -56;
    public static final int MAX_X = 55;
    public static final int MIN_Z = -52;
    public static final int MAX_Z = 51;
    public static final int MIN_Y = -16;
    public static final int MAX_Y = 27;
    public static final int SHORE = 16;

    public record Module(String name, int x, int z, int width, int depth) {
    }

    /**
     * Three columns of widths 40, 40 and 32 and three rows of depths 36, 36 and 32 tile the
     * footprint exactly.
     */
    public static final List<Module> MODULES = List.of(
        new Module("lerna_nw", -56, -52, 40, 36), new Module("lerna_n", -16, -52, 40, 36),
        new Module("lerna_ne", 24, -52, 32, 36), new Module("lerna_w", -56, -16, 40, 36),
        new Module("lerna_center", -16, -16, 40, 36), new Module("lerna_e", 24, -16, 32, 36),
        new Module("lerna_sw", -56, 20, 40, 32), new Module("lerna_s", -16, 20, 40, 32),
        new Module("lerna_se", 24, 20, 32, 32)
    );

    public static boolean terrain(int waterLevel, int minimumBuildHeight,
        int maximumBuildHeight, int[] grid, int basins) {
        // Rejects sites too near either build limit, a grid without exactly 81 entries, or fewer
        // than five basins. With water at 62, heights 55..67 pass with a spread of 12.
        if (waterLevel - SHORE < minimumBuildHeight + 8
            || waterLevel + MAX_Y >= maximumBuildHeight
            || grid.length != 81 || basins < 5) return false;
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        for (int height : grid) {
            minimum = Math.min(minimum, height);
            maximum = Math.max(maximum, height);
        }
        return minimum >= waterLevel - 10 && maximum <= waterLevel + 5 && maximum - minimum <= 12;
    }

    public static int minChunkX(int x) {
        // The arithmetic shift floors negative values; origin x 100 gives chunks 2..9.
        return (x + MIN_X) >> 4;
    }

    public static int maxChunkX(int x) {
        return (x + MAX_X) >> 4;
    }

    public static int minChunkZ(int z) {
        return (z + MIN_Z) >> 4;
    }

    public static int maxChunkZ(int z) {
        return (z + MAX_Z) >> 4;
    }

    public static int chunkIndex(int originX, int originZ, int chunkX, int chunkZ) {
        int x = chunkX - minChunkX(originX);
        int z = chunkZ - minChunkZ(originZ);
        int width = maxChunkX(originX) - minChunkX(originX) + 1;
        int depth = maxChunkZ(originZ) - minChunkZ(originZ) + 1;
        // Row-major bit index, or -1 outside. Origin (100, 200) and chunk (3, 10) give 1 * 8 + 1 =
        // 9.
        return x < 0 || z < 0 || x >= width || z >= depth ? -1 : z * width + x;
    }

    public static long requiredMask(int originX, int originZ) {
        int width = maxChunkX(originX) - minChunkX(originX) + 1;
        int depth = maxChunkZ(originZ) - minChunkZ(originZ) + 1;
        int bits = width * depth;
        // Each axis spans seven or eight chunks, so the mask needs at most 64 bits. The 64 case is
        // handled apart because Java takes a long shift count mod 64, so 1L << 64 is 1.
        return bits == 64 ? -1L : (1L << bits) - 1L;
    }

    // Smoothstep blend from the edge elevation towards the natural height over SHORE blocks.
    public static int shoreHeight(int naturalY, int edgeElevation, int depth) {
        double t = Math.max(0.0D, Math.min(1.0D, depth / (double) SHORE));
        t = t * t * (3.0D - 2.0D * t);
        // Depth 8 gives t = 0.5, so edge 62 and natural 70 blend to 66.
        return (int) Math.round(edgeElevation + (naturalY - edgeElevation) * t);
    }

    private LernaLayout() {
    }
}
