// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: a chunk column: sections of block states and biomes, structure starts and references.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter, BiomeManager.NoiseBiomeSource {
    protected final ChunkPos f_187604_;
    protected final LevelHeightAccessor f_187611_;
    protected final LevelChunkSection[] f_187612_;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structuresRefences = new HashMap<>();
    protected volatile boolean f_187602_;

    public ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.f_187604_ = pos;
        this.f_187611_ = height;
        this.f_187612_ = new LevelChunkSection[height.m_141928_() >> 4];
        // Each section starts as all air with null biome holders until fillBiomesFromNoise or
        // setBiome fills them. Minecraft's fresh sections start with plains.
        for (int i = 0; i < f_187612_.length; i++) f_187612_[i] = new LevelChunkSection();
    }

    public ChunkPos m_7697_() { return f_187604_; }
    public LevelChunkSection[] m_7103_() { return f_187612_; }
    /** getSectionYFromSectionIndex */
    public int m_151568_(int index) { return (f_187611_.m_141937_() >> 4) + index; }
    public int m_151564_(int y) { return (y >> 4) - (f_187611_.m_141937_() >> 4); }
    @Override public int m_141928_() { return f_187611_.m_141928_(); }
    @Override public int m_141937_() { return f_187611_.m_141937_(); }

    @Override public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        return f_187612_[m_151564_(pos.m_123342_())].m_62982_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    @Nullable public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moving);

    /** getHeight: the y of the highest block matching the heightmap type in this column. */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        // Scans the column from the top on every call instead of reading a stored heightmap. It
        // returns one above the first matching block, while Minecraft's chunk getHeight returns
        // that block's own y.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            p.m_122178_(x, y, z);
            if (type.m_64299_().test(m_8055_(p))) return y + 1;
        }
        return m_141937_();
    }

    /** getNoiseBiome: the biome of a 4x4x4 cell, by quart coordinates (a y beyond the chunk's sections takes the nearest). */
    @Override public Holder<Biome> m_203495_(int x, int y, int z) {
        int section = Math.max(0, Math.min(f_187612_.length - 1, m_151564_(y << 2)));
        return f_187612_[section].biome(x & 3, y & 3, z & 3);
    }
    /** fillBiomesFromNoise: sets every cell's biome to what the source gives at it. */
    public void fillBiomesFromNoise(BiomeSource source, Climate.Sampler sampler) {
        int qx = f_187604_.m_45604_() >> 2, qz = f_187604_.m_45605_() >> 2;
        for (int i = 0; i < f_187612_.length; i++) {
            int qy = m_151568_(i) << 2;
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++)
                f_187612_[i].setBiome(x, y, z, source.m_203407_(qx + x, qy + y, qz + z, sampler));
        }
    }

    @Nullable public StructureStart m_213652_(Structure structure) { return structureStarts.get(structure); }
    public Map<Structure, StructureStart> m_6633_() { return Collections.unmodifiableMap(structureStarts); }
    public LongSet m_213649_(Structure structure) { return structuresRefences.getOrDefault(structure, new LongOpenHashSet()); }
    public Map<Structure, LongSet> m_62769_() { return Collections.unmodifiableMap(structuresRefences); }
    /** setStartForStructure / addReferenceForStructure, as the structure-start and -reference generation steps write them. */
    public void putStart(Structure structure, StructureStart start) { structureStarts.put(structure, start); f_187602_ = true; }
    public void addReference(Structure structure, long startChunk) { structuresRefences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunk); f_187602_ = true; }
    public void m_8092_(boolean unsaved) { f_187602_ = unsaved; }
    /** isUnsaved: changed since it was generated, read or saved. */
    public boolean isUnsaved() { return f_187602_; }
    public abstract ChunkStatus m_6415_();
    /** getBlockEntitiesPos */
    public abstract java.util.Set<BlockPos> m_5928_();
}
