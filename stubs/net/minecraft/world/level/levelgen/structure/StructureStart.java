// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: one generated instance of a structure: its pieces and chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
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

    /** createTag: the saved start: its structure's id, chunk, references and pieces. */
    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunk) {
        // No validity check happens here. For a start without pieces Minecraft writes only the id
        // INVALID, while this stub serialises every start the same way.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", context.f_192762_().m_175515_(Registries.f_256944_).m_7981_(structure).toString());
        tag.m_128405_("ChunkX", chunk.f_45578_);
        tag.m_128405_("ChunkZ", chunk.f_45579_);
        tag.m_128405_("references", references);
        ListTag children = new ListTag();
        for (StructurePiece piece : pieceContainer.f_192741_()) children.add(piece.createTag(context));
        tag.m_128365_("Children", children);
        return tag;
    }
    /** loadStaticStart: a saved start, each piece rebuilt by its piece type. */
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag) {
        // Nothing here handles an INVALID id, an unknown structure or an unknown piece type.
        // Minecraft returns its invalid start, returns null, or logs and skips the piece in those
        // cases.
        var types = context.f_192762_().m_175515_(Registries.f_256786_);
        List<StructurePiece> pieces = new ArrayList<>();
        ListTag children = tag.m_128437_("Children", 10);
        for (int i = 0; i < children.size(); i++) {
            CompoundTag piece = children.m_128728_(i);
            pieces.add(types.m_7745_(new ResourceLocation(piece.m_128461_("id"))).m_214007_(context, piece));
        }
        return new StructureStart(context.f_192762_().m_175515_(Registries.f_256944_).m_7745_(new ResourceLocation(tag.m_128461_("id"))),
                new ChunkPos(tag.m_128451_("ChunkX"), tag.m_128451_("ChunkZ")), tag.m_128451_("references"), new PiecesContainer(pieces));
    }

    /** placeInChunk: post-processes every piece that meets the clip box, then the structure's afterPlace. */
    public void m_226850_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk) {
        List<StructurePiece> list = pieceContainer.f_192741_();
        if (list.isEmpty()) return;
        // The pivot here is the centre of the first piece's box, Y included. Minecraft takes that
        // centre's X and Z but the box's lowest Y.
        BlockPos pivot = list.get(0).m_73547_().m_162394_();
        for (StructurePiece piece : list) if (piece.m_73547_().m_71049_(box)) piece.m_213694_(level, structures, generator, random, box, chunk, pivot);
        structure.afterPlace(level, structures, generator, random, box, chunk, pieceContainer);
    }
}
