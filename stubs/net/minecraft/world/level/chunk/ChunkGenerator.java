// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: produces the terrain of chunks and answers base heights.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_;
    protected ChunkGenerator(BiomeSource biomes) { this.f_62137_ = biomes; }
    public BiomeSource m_62218_() { return f_62137_; }
    public abstract int m_6337_();
    /** getBaseHeight: the first free y above the generated ground of the column. */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random);
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random);

    /** Gives a new chunk its biomes, then lays the generated ground straight into its sections (no block hooks), as terrain generation does. */
    public void buildTerrain(ChunkAccess chunk, RandomState random) {
        chunk.fillBiomesFromNoise(f_62137_, random.m_224579_());
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            NoiseColumn column = m_214184_(chunk.m_7697_().m_45604_() + x, chunk.m_7697_().m_45605_() + z, chunk, random);
            for (int y = chunk.m_141937_(); y < chunk.m_151558_(); y++) {
                BlockState state = column.m_183556_(y);
                if (!state.m_60795_()) sections[chunk.m_151564_(y)].m_62986_(x, y & 15, z, state);
            }
        }
    }
}
