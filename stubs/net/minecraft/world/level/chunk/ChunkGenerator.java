// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: produces the terrain of chunks and answers base heights.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_;
    protected ChunkGenerator(BiomeSource biomes) { this.f_62137_ = biomes; }
    public BiomeSource m_62218_() { return f_62137_; }
    public abstract int m_6337_();
    /** getBaseHeight: the first free y above the generated ground of the column. */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random);
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random);

    /** createStructures: the starts of the structure sets whose placement picks the chunk, each from its structure's own
     *  site search as /place structure runs it (any biome: the host's structures list none), the first valid entry per set. */
    public ChunkAccess createStructures(ServerLevel level, ChunkGeneratorStructureState state, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (!set.m_203334_().f_210004_().isStructureChunk(state, pos.f_45578_, pos.f_45579_)) continue;
            for (StructureSet.StructureSelectionEntry entry : set.m_203334_().f_210003_()) {
                Structure structure = entry.f_210026_().m_203334_();
                StructureStart start = structure.m_226596_(level.m_9598_(), this, f_62137_, state.m_255046_(), level.m_215082_(), level.m_7328_(), pos, 0, level, biome -> true);
                if (!start.m_73603_()) continue;
                chunk.putStart(structure, start);
                break;
            }
        }
        return chunk;
    }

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
