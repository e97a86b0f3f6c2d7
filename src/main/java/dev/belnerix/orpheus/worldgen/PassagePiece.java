/*
 * Structure piece that places the passage template at a PassageSite's origin and rotation, and
 * carries the site with it. The site is saved under a "PassageSite" subtag. The tag constructor
 * reads that subtag back to rebuild both the site and the placement settings. After each
 * placement, the site is reported to PassageNaturalInstances.placed.
 */
package dev.belnerix.orpheus.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class PassagePiece extends TemplateStructurePiece {
    public final PassageSite site;
    public PassagePiece(StructureTemplateManager manager, PassageSite site) {
        super(PassageWorldgen.BODY, 0, manager, PassageWorldgen.TEMPLATE, PassageWorldgen.TEMPLATE.toString(),
                settings(site.rotation()), site.origin());
        this.site = site;
    }
    public PassagePiece(StructureTemplateManager manager, CompoundTag tag) {
        // Placement settings are rebuilt from the saved rotation, so a reloaded piece places the
        // template the same way a fresh one does.
        super(PassageWorldgen.BODY, tag, manager, id -> settings(Rotation.valueOf(
                tag.m_128469_("PassageSite").m_128461_("rotation"))));
        this.site = PassageSite.load(tag.m_128469_("PassageSite"));
    }
    /**
     * Shared with PassageNaturalInstances.verify, which must project template cells with the same
     * settings to find where the blocks were put.
     */
    public static StructurePlaceSettings settings(Rotation r) {
        return new StructurePlaceSettings().m_74379_(r).m_74392_(true).m_163782_(false).m_74402_(true)
                .m_74383_(BlockIgnoreProcessor.f_74046_);
    }
    @Override protected void m_183620_(StructurePieceSerializationContext c, CompoundTag tag) {
        super.m_183620_(c, tag); tag.m_128365_("PassageSite", site.save());
    }
    @Override protected void m_213704_(String name, BlockPos p, ServerLevelAccessor level, RandomSource random, BoundingBox box) {}
    /**
     * This can run for each chunk the piece reaches, so one site may be reported several times;
     * the receiver drops repeats by id.
     */
    @Override public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                                      RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        super.m_213694_(level, manager, generator, random, clip, chunk, pivot);
        PassageNaturalInstances.placed(level.m_6018_(), site);
    }
}
