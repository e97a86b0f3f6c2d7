/*
 * Places at most one tree per call at a hash-chosen spot 4 to 11 blocks from the base, only on one
 * surface block type at heights 115 to 285, away from the temple area and path, and only if every
 * position in the 5x5 box above passes the emptiness check.
 */
package dev.belnerix.sanctuary.continent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;

/** Rare trees placed from coordinate hashes. */
final class MassifVegetation {
    static void place(WorldGenLevel level, int baseX, int baseZ) {
        long hash = baseX * 73428767L ^ baseZ * 912931L; hash ^= hash >>> 17;
        // The low two hash bits must be zero, so about one base in four is tried.
        if ((hash & 3L) != 0) return;
        int x = baseX + 4 + (int) (hash >>> 3 & 7), z = baseZ + 4 + (int) (hash >>> 7 & 7);
        // Keep trees off the temple area and away from the approach path.
        if ((Math.abs(x) < 125 && z > -385 && z < -65) || MassifShape.path(x, z).distance() < 35) return;
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        if (y < 115 || y > 285 || !level.m_8055_(new BlockPos(x, y - 1, z)).m_60713_(Blocks.f_50440_)) return;
        // Height 10 to 17 from three hash bits.
        int height = 10 + (int) (hash >>> 13 & 7); BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= height; dy++) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            if (!level.m_46859_(at.m_122178_(x + dx, y + dy, z + dz))) return;
        for (int dy = 0; dy < height - 2; dy++) level.m_7731_(at.m_122178_(x, y + dy, z), Blocks.f_50000_.m_49966_(), 2);
        for (int dy = 3; dy <= height; dy++) {
            // Radius 2 low down, 1 for the three layers from height-5, 0 for the top three; height
            // 10 gives trunk to dy 7 and radius 2 at dy 3 and 4.
            int radius = dy >= height - 2 ? 0 : dy >= height - 5 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++)
                if (Math.abs(dx) + Math.abs(dz) <= radius + 1 && (dx != 0 || dz != 0 || dy >= height - 2)) level.m_7731_(at.m_122178_(x + dx, y + dy, z + dz), Blocks.f_50051_.m_49966_().m_61124_((Property) LeavesBlock.f_54419_, true), 2);
        }
    }
    private MassifVegetation() {}
}
