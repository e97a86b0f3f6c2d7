// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: a chunk generator: ground of the default block up to sea level (no noise terrain here).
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
    @Override public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) { return Math.max(height.m_141937_(), Math.min(m_6337_(), height.m_151558_())); }
    @Override public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) {
        BlockState[] column = new BlockState[height.m_141928_()];
        int top = m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, height, random);
        for (int i = 0; i < column.length; i++) column[i] = height.m_141937_() + i < top ? settings.m_203334_().f_64439_() : Blocks.f_50016_.m_49966_();
        if (column.length > 0) column[0] = Blocks.f_50752_.m_49966_();
        return new NoiseColumn(height.m_141937_(), column);
    }
}
