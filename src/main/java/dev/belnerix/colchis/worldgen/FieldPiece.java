/*
 * Template structure piece that FieldStructure creates with a random rotation and that
 * FieldWorldgen.PIECE rebuilds from saved chunk data. The rotation is the only extra value it
 * saves. Both constructors get their placement settings from settings(rotation), so a reloaded
 * piece is placed like a new one.
 */
package dev.belnerix.colchis.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class FieldPiece extends TemplateStructurePiece {
    public FieldPiece(StructureTemplateManager manager, BlockPos origin, Rotation rotation) { super(FieldWorldgen.PIECE, 0, manager, FieldWorldgen.ID, FieldWorldgen.ID.toString(), settings(rotation), origin); }
    /**
     * Rotation.valueOf needs the exact enum constant name that the save method writes under
     * FieldRotation.
     */
    public FieldPiece(StructureTemplateManager manager, CompoundTag tag) { super(FieldWorldgen.PIECE, tag, manager, id -> settings(Rotation.valueOf(tag.m_128461_("FieldRotation")))); }
    public static StructurePlaceSettings settings(Rotation rotation) { return new StructurePlaceSettings().m_74379_(rotation).m_74392_(true).m_163782_(false).m_74402_(true); }
    @Override protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) { super.m_183620_(context, tag); tag.m_128359_("FieldRotation", f_73657_.m_74404_().name()); }
    @Override protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {}
    /**
     * Undoes FieldStructure's offset: the origin is (x, y-2, z) minus rotated (18, 0, 16), so
     * adding rotated (18, 2, 16) gives back (x, y, z), the structure's center.
     */
    public BlockPos altar() { return f_73658_.m_121955_(new BlockPos(18, 2, 16).m_7954_(f_73657_.m_74404_())); }
}
