/*
 * Template-based structure piece for the sanctuary. It is built either from an origin and a
 * rotation during generation, or from saved tag data when a chunk is reloaded. The rotation is
 * stored under its own tag key, so the reload constructor can rebuild identical placement
 * settings. After the template is placed, the piece reports a RiteSite at its template position to
 * RiteController.
 */
package dev.belnerix.mirror.rite.worldgen;

import dev.belnerix.mirror.rite.RiteController;
import dev.belnerix.mirror.rite.RiteSite;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class RitePiece extends TemplateStructurePiece {
    public RitePiece(StructureTemplateManager templates, BlockPos origin, Rotation rotation) {
        // The generation depth is 0, and the template is named by RiteWorldgen.ID, so that
        // identifier must resolve to a template.
        super(RiteWorldgen.PIECE, 0, templates, RiteWorldgen.ID, RiteWorldgen.ID.toString(),
                settings(rotation), origin);
    }

    public RitePiece(StructureTemplateManager templates, CompoundTag tag) {
        // The rotation comes from the "RiteRotation" string that the save override below writes
        // with name(). Rotation.valueOf throws IllegalArgumentException for any string that is not
        // an enum constant name.
        super(RiteWorldgen.PIECE, tag, templates, id ->
                settings(Rotation.valueOf(tag.m_128461_("RiteRotation"))));
    }

    /**
     * Both constructors build their settings here, so fresh and reloaded pieces differ only in the
     * rotation passed in.
     */
    public static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().m_74379_(rotation).m_74392_(true)
                .m_163782_(false).m_74402_(true);
    }

    // The site sits at the template origin, with the piece's rotation.
    public RiteSite site() {
        // A new site is built on every call, from the piece's stored position field and current
        // rotation, and is then flagged natural.
        RiteSite site = new RiteSite(Level.f_46428_, f_73658_, f_73657_.m_74404_());
        site.natural = true;
        return site;
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context,
            CompoundTag tag) {
        super.m_183620_(context, tag);
        // Stores the rotation beside the base fields so the tag constructor can read it back.
        tag.m_128359_("RiteRotation", f_73657_.m_74404_().name());
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures,
                            ChunkGenerator generator, RandomSource random, BoundingBox clip,
                            ChunkPos chunk, BlockPos pivot) {
        super.m_213694_(level, structures, generator, random, clip, chunk, pivot);
        // The base template placement runs first, and only then is the site reported.
        // RiteController.placed is invoked on every call of this method.
        RiteController.placed(level.m_6018_(), site());
    }

    /**
     * Overrides the base callback with an empty body, so the names and positions passed to it are
     * ignored.
     */
    @Override
    protected void m_213704_(String name, BlockPos position, ServerLevelAccessor level,
            RandomSource random, BoundingBox clip) {
    }
}
