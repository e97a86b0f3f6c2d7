// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement: where the structures of a set may start.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public abstract class StructurePlacement {
    private final Vec3i locateOffset;
    private final float frequency;
    private final int salt;

    protected StructurePlacement(Vec3i locateOffset, float frequency, int salt) { this.locateOffset = locateOffset; this.frequency = frequency; this.salt = salt; }

    protected int m_227049_() { return salt; }
    /** isStructureChunk: the placement allows this chunk and the frequency roll passes. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        // Only the placement check and one frequency roll are made here; Minecraft's placement
        // also applies its exclusion zone and lets the placement choose its frequency reduction
        // method.
        if (!m_214090_(state, x, z)) return false;
        if (frequency >= 1.0F) return true;
        WorldgenRandom r = new WorldgenRandom(0L);
        r.m_190064_(state.m_254887_(), x, z, salt);
        return r.m_188501_() < frequency;
    }
    protected abstract boolean m_214090_(ChunkGeneratorStructureState state, int x, int z);
}
