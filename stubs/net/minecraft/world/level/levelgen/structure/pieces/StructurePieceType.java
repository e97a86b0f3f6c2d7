// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType: the kind of a structure piece, able to load a piece from NBT.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public interface StructurePieceType {
    /**
     * Loading a jigsaw piece always throws here. In Minecraft this type rebuilds a
     * PoolElementStructurePiece from its tag.
     */
    StructurePieceType JIGSAW = (context, tag) -> { throw new UnsupportedOperationException("jigsaw pieces are not reloaded from NBT here"); };
    StructurePiece m_214007_(StructurePieceSerializationContext context, CompoundTag tag);

    interface ContextlessType extends StructurePieceType {
        StructurePiece m_206438_(CompoundTag tag);
        @Override default StructurePiece m_214007_(StructurePieceSerializationContext context, CompoundTag tag) { return m_206438_(tag); }
    }
    interface StructureTemplateType extends StructurePieceType {
        StructurePiece m_210144_(StructureTemplateManager manager, CompoundTag tag);
        @Override default StructurePiece m_214007_(StructurePieceSerializationContext context, CompoundTag tag) { return m_210144_(context.f_226956_(), tag); }
    }
}
