// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: produces the terrain of chunks and answers base heights.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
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
}
