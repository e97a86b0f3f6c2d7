// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement: one structure start per grid cell, at a random chunk inside the cell.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final boolean triangular;

    public RandomSpreadStructurePlacement(int spacing, int separation, boolean triangular, int salt) {
        super(Vec3i.f_123288_, 1.0F, salt);
        this.spacing = spacing; this.separation = separation; this.triangular = triangular;
    }
    public int m_205003_() { return spacing; }

    /** getPotentialStructureChunk: the one chunk of the grid cell holding (x, z) that may start a structure. */
    public ChunkPos m_227008_(long seed, int x, int z) {
        int cx = Math.floorDiv(x, spacing), cz = Math.floorDiv(z, spacing);
        WorldgenRandom r = new WorldgenRandom(0L);
        r.m_190064_(seed, cx, cz, m_227049_());
        int range = spacing - separation;
        int ox = triangular ? (r.m_188503_(range) + r.m_188503_(range)) / 2 : r.m_188503_(range);
        int oz = triangular ? (r.m_188503_(range) + r.m_188503_(range)) / 2 : r.m_188503_(range);
        return new ChunkPos(cx * spacing + ox, cz * spacing + oz);
    }
    @Override protected boolean m_214090_(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos p = m_227008_(state.m_254887_(), x, z);
        return p.f_45578_ == x && p.f_45579_ == z;
    }
}
