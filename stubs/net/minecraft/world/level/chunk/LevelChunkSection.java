// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: 16x16x16 block states of one chunk section (air until written) and its biomes.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    @Nullable private BlockState[] states;
    private short nonEmptyBlockCount;
    private short tickingBlockCount;
    /** The biomes, one a 4x4x4 cell (x, y, z of the cell from 0 to 3), as generation or /fillbiome set them. */
    @SuppressWarnings("unchecked") private final Holder<Biome>[] biomes = new Holder[64];

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState m_62982_(int x, int y, int z) {
        BlockState s = states == null ? null : states[index(x, y, z)];
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }
    /** setBlockState: returns the previous state. */
    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.m_60795_()) return Blocks.f_50016_.m_49966_();
            states = new BlockState[4096];
        }
        int i = index(x, y, z);
        BlockState old = states[i] == null ? Blocks.f_50016_.m_49966_() : states[i];
        if (!old.m_60795_()) nonEmptyBlockCount--;
        if (!state.m_60795_()) nonEmptyBlockCount++;
        if (old.m_60823_()) tickingBlockCount--;
        if (state.m_60823_()) tickingBlockCount++;
        states[i] = state.m_60795_() ? null : state;
        return old;
    }
    public boolean m_188008_() { return nonEmptyBlockCount == 0; }
    /** isRandomlyTicking: holds at least one randomly ticking state. */
    public boolean m_63014_() { return tickingBlockCount > 0; }
    /** maybeHas: whether any state of this section matches. */
    public boolean m_63002_(Predicate<BlockState> test) {
        if (test.test(Blocks.f_50016_.m_49966_()) && nonEmptyBlockCount < 4096) return true;
        if (states == null) return false;
        for (BlockState s : states) if (s != null && test.test(s)) return true;
        return false;
    }
    public Holder<Biome> biome(int x, int y, int z) { return biomes[(y << 2 | z) << 2 | x]; }
    public void setBiome(int x, int y, int z, Holder<Biome> biome) { biomes[(y << 2 | z) << 2 | x] = biome; }
}
