// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: a jigsaw piece placing one pool element.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement f_72594_;
    protected BlockPos f_72595_;
    protected final Rotation f_72597_;
    private final StructureTemplateManager templates;

    /**
     * The ground delta argument is dropped here. Minecraft's piece keeps it and saves it.
     */
    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element, BlockPos pos, int groundDelta, Rotation rotation, BoundingBox box) {
        super(StructurePieceType.JIGSAW, 0, box);
        this.templates = templates; this.f_72594_ = element; this.f_72595_ = pos; this.f_72597_ = rotation;
    }
    public StructurePoolElement m_209918_() { return f_72594_; }
    public BlockPos m_72646_() { return f_72595_; }
    @Override public Rotation m_6830_() { return f_72597_; }
    /**
     * Only the position and rotation are saved here. Minecraft's piece also writes the ground
     * delta, the encoded pool element and its junctions.
     */
    @Override protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("PosX", f_72595_.m_123341_()); tag.m_128405_("PosY", f_72595_.m_123342_()); tag.m_128405_("PosZ", f_72595_.m_123343_());
        tag.m_128359_("rotation", f_72597_.name());
    }
    @Override public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        f_72594_.m_213695_(templates, level, structures, generator, f_72595_, pivot, f_72597_, box, random, false);
    }
}
