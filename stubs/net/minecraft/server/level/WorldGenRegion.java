// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: a bounded view of a server level handed to world generation (chunks around a centre).
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos center;
    private final int radius;

    public WorldGenRegion(ServerLevel level, ChunkPos center, int radius) { this.level = level; this.center = center; this.radius = radius; }

    @Override public ServerLevel m_6018_() { return level; }
    @Override public long m_7328_() { return level.m_7328_(); }
    @Override public net.minecraft.core.RegistryAccess m_9598_() { return level.m_9598_(); }
    @Override public boolean m_5776_() { return false; }
    @Override public RandomSource m_213780_() { return level.m_213780_(); }
    @Override public int m_141937_() { return level.m_141937_(); }
    @Override public int m_141928_() { return level.m_141928_(); }

    public boolean m_7232_(int x, int z) { return Math.abs(x - center.f_45578_) <= radius && Math.abs(z - center.f_45579_) <= radius; }
    @Nullable public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean require) {
        // The status argument is ignored. The real region serves chunks only from its own cached
        // set and also refuses one that has not reached that status.
        if (!m_7232_(x, z)) { if (require) throw new IllegalStateException("Requested chunk unavailable during world generation: " + x + ", " + z); return null; }
        return level.m_6325_(x, z);
    }
    /** ensureCanWrite: inside the region and the level's height. */
    public boolean m_180807_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) && !m_151570_(pos); }

    /**
     * Reads go straight to the whole level with no region check. In the real region, reading
     * outside its chunks fails.
     */
    @Override public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
    @Override public FluidState m_6425_(BlockPos pos) { return level.m_6425_(pos); }
    @Override public int m_6924_(Heightmap.Types type, int x, int z) { return level.m_6924_(type, x, z); }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return level.m_7702_(pos); }
    @Override public void m_186460_(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) { level.m_186460_(pos, block, delay); }
    @Override public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!m_180807_(pos)) return false;
        // The write goes to the whole level with the neighbour-update flag cleared, whereas the
        // real region writes into its own chunk.
        return level.m_6933_(pos, state, flags & ~1, recursionLeft);
    }
}
