// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement: structure starts on rings around the origin (strongholds).
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance, spread, count;
    public ConcentricRingsStructurePlacement(int distance, int spread, int count, int salt) {
        super(Vec3i.f_123288_, 1.0F, salt);
        this.distance = distance; this.spread = spread; this.count = count;
    }
    /**
     * A null ring list is not checked here. Minecraft returns false for it.
     */
    @Override protected boolean m_214090_(ChunkGeneratorStructureState state, int x, int z) { return state.m_255182_(this).contains(new ChunkPos(x, z)); }
}
