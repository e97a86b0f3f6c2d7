// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: one generated instance of a structure: its pieces and chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));
    private final Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;

    public StructureStart(Structure structure, ChunkPos chunk, int references, PiecesContainer pieces) {
        this.structure = structure; this.chunkPos = chunk; this.references = references; this.pieceContainer = pieces;
    }
    public boolean m_73603_() { return !pieceContainer.m_192751_(); }
    public BoundingBox m_73601_() { return pieceContainer.m_192758_(); }
    public List<StructurePiece> m_73602_() { return pieceContainer.f_192741_(); }
    public ChunkPos m_163625_() { return chunkPos; }
    public Structure m_226861_() { return structure; }

    /** placeInChunk: post-processes every piece that meets the clip box, then the structure's afterPlace. */
    public void m_226850_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk) {
        List<StructurePiece> list = pieceContainer.f_192741_();
        if (list.isEmpty()) return;
        BlockPos pivot = list.get(0).m_73547_().m_162394_();
        for (StructurePiece piece : list) if (piece.m_73547_().m_71049_(box)) piece.m_213694_(level, structures, generator, random, box, chunk, pivot);
        structure.afterPlace(level, structures, generator, random, box, chunk, pieceContainer);
    }
}
