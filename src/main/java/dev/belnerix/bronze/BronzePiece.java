/*
 * Places one of the ten templates of a bronze site, offset and rotated from a shared BronzeSite,
 * and rebuilds a piece from saved data by reading that site back from the "Site" tag. Placement
 * runs the template with TempleVegetation.PLACING raised, restores the earlier flag value, then
 * reports the site to BronzeEncounters.
 */
package dev.belnerix.bronze;

import dev.belnerix.worldgen.hebe.TempleVegetation;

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

public final class BronzePiece extends TemplateStructurePiece {
    public final BronzeSite site;

    public BronzePiece(StructureTemplateManager templates, BronzeSite site, int index) {
        // Template and offset both come from the index, so it must be valid for
        // BronzeWorldgen.OFFSETS; the offset is placed at height 0 relative to the site origin
        // through BronzeSite.world.
        super(BronzeWorldgen.PIECE, 0, templates, BronzeWorldgen.template(index),
            BronzeWorldgen.template(index).toString(), settings(site.rotation()),
            site.world(BronzeWorldgen.OFFSETS[index][0], 0, BronzeWorldgen.OFFSETS[index][1]));
        this.site = site;
    }

    public BronzePiece(StructureTemplateManager templates, CompoundTag tag) {
        // The settings callback reloads the site from the tag because the site field cannot be
        // read before the super call returns.
        super(BronzeWorldgen.PIECE, tag, templates, id -> settings(BronzeSite.load(tag.m_128469_("Site")).rotation()));
        this.site = BronzeSite.load(tag.m_128469_("Site"));
    }

    public static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().m_74379_(rotation).m_74392_(true).m_163782_(false)
            .m_74402_(true).m_74383_(BlockIgnoreProcessor.f_74046_);
    }

    @Override protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        // Written after the super call so the piece's own data and the site land in the same tag
        // that the load constructor reads.
        tag.m_128365_("Site", site.save());
    }

    /**
     * The empty body means marker codes found in a template get no handling.
     */
    @Override protected void m_213704_(String code, BlockPos pos, ServerLevelAccessor level,
            RandomSource random, BoundingBox boundary) {
    }

    @Override public void m_213694_(WorldGenLevel level, StructureManager templates,
            ChunkGenerator generator, RandomSource random, BoundingBox bounds, ChunkPos chunk, BlockPos origin) {
        // Saving the previous value and restoring it in finally keeps an outer placement's flag
        // intact even when template placement throws.
        boolean guard = TempleVegetation.PLACING.get();
        TempleVegetation.PLACING.set(true);
        try { super.m_213694_(level, templates, generator, random, bounds, chunk, origin); }
        finally { TempleVegetation.PLACING.set(guard); }
        BronzeEncounters.placed(level.m_6018_(), site);
    }
}
