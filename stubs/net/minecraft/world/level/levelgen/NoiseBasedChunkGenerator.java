// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: a chunk generator: ground of the default block up to a plain height (sea level unless a subclass says otherwise), the default fluid up to sea level (no noise terrain here).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomes, Holder<NoiseGeneratorSettings> settings) {
        super(biomes);
        this.settings = settings;
    }
    /** stable: whether these are the settings under the key. */
    public boolean m_224221_(ResourceKey<NoiseGeneratorSettings> key) { return settings.m_203565_(key); }
    @Override public int m_6337_() { return settings.m_203334_().f_64444_(); }
    /** The first free y above the generated ground of a column: sea level everywhere (flat ground). */
    protected int ground(int x, int z) { return m_6337_(); }
    /** Whether the ground is hollowed out (a cave) at the position. */
    protected boolean cave(int x, int y, int z) { return false; }
    /** getBaseHeight: the first free y above the highest block of the generated column that the heightmap counts. */
    @Override public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        NoiseColumn column = m_214184_(x, z, height, random);
        for (int y = height.m_151558_() - 1; y >= height.m_141937_(); y--) if (type.m_64299_().test(column.m_183556_(y))) return y + 1;
        return height.m_141937_();
    }
    @Override public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) {
        BlockState[] column = new BlockState[height.m_141928_()];
        int top = ground(x, z);
        for (int i = 0; i < column.length; i++) {
            int y = height.m_141937_() + i;
            column[i] = y < top ? (cave(x, y, z) ? Blocks.f_50016_.m_49966_() : settings.m_203334_().f_64439_())
                    : y < m_6337_() ? settings.m_203334_().f_64440_() : Blocks.f_50016_.m_49966_();
        }
        if (column.length > 0) column[0] = Blocks.f_50752_.m_49966_();
        return new NoiseColumn(height.m_141937_(), column);
    }
}
