// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePieceAccessor: where a structure adds its pieces.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;

public interface StructurePieceAccessor {
    void m_142679_(StructurePiece piece);
    @Nullable StructurePiece m_141921_(BoundingBox box);
}
