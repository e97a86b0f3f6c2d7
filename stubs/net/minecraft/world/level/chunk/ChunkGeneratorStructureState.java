// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState: the structure sets and placements a generator uses, with their seed.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long concentricRingsSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    public ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomes, long seed, List<Holder<StructureSet>> sets) {
        this.randomState = randomState; this.biomeSource = biomes; this.concentricRingsSeed = seed;
        this.possibleStructureSets = sets.stream().filter(set -> hasBiomesForStructureSet(set.m_203334_(), biomes)).toList();
    }
    /**
     * Ignores the biome source and keeps any set with at least one entry. Minecraft keeps a set
     * only when one of its structures' biomes can occur in the source.
     */
    private static boolean hasBiomesForStructureSet(StructureSet set, BiomeSource biomes) { return !set.f_210003_().isEmpty(); }

    public RandomState m_255046_() { return randomState; }
    /** possibleStructureSets: the sets this generator may start (those with biomes for it). */
    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }
    public long m_254887_() { return concentricRingsSeed; }
    /** getPlacementsForStructure */
    public List<StructurePlacement> m_255260_(Holder<Structure> structure) {
        List<StructurePlacement> out = new ArrayList<>();
        for (Holder<StructureSet> set : possibleStructureSets)
            for (StructureSet.StructureSelectionEntry e : set.m_203334_().f_210003_())
                if (e.f_210026_().equals(structure) || e.f_210026_().m_203334_() == structure.m_203334_()) { out.add(set.m_203334_().f_210004_()); break; }
        return out;
    }
    /** getRingPositionsFor: no ring positions are computed here. */
    public List<ChunkPos> m_255182_(ConcentricRingsStructurePlacement placement) { return List.of(); }
}
