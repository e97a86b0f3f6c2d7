// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: the per-level view of structure starts and references kept in chunks.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    private ChunkAccess chunk(int x, int z) {
        if (level instanceof Level l) return l.m_6325_(x, z);
        if (level instanceof WorldGenRegion r) return r.m_6522_(x, z, net.minecraft.world.level.chunk.ChunkStatus.f_62316_, true);
        throw new IllegalStateException("No chunks for " + level);
    }

    /** The chunk holding a start, asked for at ChunkStatus.STRUCTURE_STARTS on a server level. */
    private ChunkAccess startsAt(int x, int z) {
        if (level instanceof net.minecraft.server.level.ServerLevel l) return l.m_7726_().m_8431_(x, z, net.minecraft.world.level.chunk.ChunkStatus.f_62315_, true).join().left().orElseThrow();
        return chunk(x, z);
    }

    /** forWorldGenRegion: the same view over a generation region. */
    public StructureManager m_220468_(WorldGenRegion region) { return new StructureManager(region); }

    /** getAllStructuresAt: the structures referenced by the chunk holding the position. */
    public Map<Structure, LongSet> m_220522_(BlockPos pos) { return chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_62769_(); }

    /** getStructureAt: the start of the structure whose bounds contain the position, else the invalid start. */
    public StructureStart m_220494_(BlockPos pos, Structure structure) {
        for (StructureStart start : startsFor(pos, structure)) if (start.m_73601_().m_71051_(pos)) return start;
        return StructureStart.f_73561_;
    }
    /** getStructureWithPieceAt: the start one of whose pieces contains the position. */
    public StructureStart m_220524_(BlockPos pos, Structure structure) {
        for (StructureStart start : startsFor(pos, structure))
            for (StructurePiece piece : start.m_73602_()) if (piece.m_73547_().m_71051_(pos)) return start;
        return StructureStart.f_73561_;
    }
    private Iterable<StructureStart> startsFor(BlockPos pos, Structure structure) {
        Map<Long, StructureStart> out = new HashMap<>();
        LongSet refs = chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_213649_(structure);
        for (long ref : refs) {
            ChunkPos at = new ChunkPos(ref);
            StructureStart s = startsAt(at.f_45578_, at.f_45579_).m_213652_(structure);
            if (s != null && s.m_73603_()) out.put(ref, s);
        }
        return out.values();
    }
}
