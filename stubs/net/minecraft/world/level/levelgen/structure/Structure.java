// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a structure: where it may generate and which pieces it makes.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings f_226555_;

    protected Structure(StructureSettings settings) { this.f_226555_ = settings; }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> m_226567_(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.f_226555_);
    }
    public static <S extends Structure> Codec<S> m_226607_(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.create(i -> i.group(m_226567_(i)).apply(i, factory));
    }


    /** generate: finds a generation point and builds a start from the pieces it yields. */
    public StructureStart m_226596_(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomes, RandomState randomState,
                                    StructureTemplateManager templates, long seed, ChunkPos chunk, int references, LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registries, generator, biomes, randomState, templates, seed, chunk, height, validBiome);
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isPresent()) {
            StructurePiecesBuilder builder = stub.get().m_226679_();
            StructureStart start = new StructureStart(this, chunk, references, builder.m_192780_());
            if (start.m_73603_()) return start;
        }
        return StructureStart.f_73561_;
    }
    /**
     * No biome check happens here. Minecraft filters the found point by the context's biome
     * predicate at that position, so a point in a wrong biome is dropped there but kept here.
     */
    protected Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) { return m_214086_(context); }
    protected abstract Optional<GenerationStub> m_214086_(GenerationContext context);
    public abstract StructureType<?> m_213658_();

    /** afterPlace: called once the start's pieces were placed into a chunk. */
    public void afterPlace(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, PiecesContainer pieces) {}

    /** biomes: where the structure may start. */
    public HolderSet<Biome> m_226559_() { return f_226555_.f_226688_(); }

    /** The data-driven settings (only the biome set here; the host has no biomes to list, so the codec yields an empty set). */
    public record StructureSettings(HolderSet<Biome> f_226688_) {
        public static final MapCodec<StructureSettings> CODEC = MapCodec.assumeMapUnsafe(Codec.unit(new StructureSettings(HolderSet.m_205809_(List.of()))));
    }

    public record GenerationContext(RegistryAccess f_226621_, ChunkGenerator f_226622_, BiomeSource f_226623_, RandomState f_226624_,
                                    StructureTemplateManager f_226625_, WorldgenRandom f_226626_, long f_226627_, ChunkPos f_226628_,
                                    LevelHeightAccessor f_226629_, Predicate<Holder<Biome>> f_226630_) {
        public GenerationContext(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomes, RandomState randomState, StructureTemplateManager templates,
                                 long seed, ChunkPos chunk, LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
            this(registries, generator, biomes, randomState, templates, WorldgenRandom.m_226272_(seed, chunk), seed, chunk, height, validBiome);
        }
    }

    public record GenerationStub(BlockPos f_226675_, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> f_226676_) {
        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) { this(position, Either.left(generator)); }
        public StructurePiecesBuilder m_226679_() {
            return f_226676_.map(gen -> { StructurePiecesBuilder b = new StructurePiecesBuilder(); gen.accept(b); return b; }, b -> b);
        }
    }
}
