/*
 * Structure piece that places the Argo template with a chosen rotation and a processor carrying
 * sea level and loot seed. The save method writes these under ArgoRotation, ArgoSea and
 * ArgoLootSeed, and the tag constructor reads them back to rebuild the same placement settings.
 * Placement is skipped outside the overworld. cluePosition maps the template's main chest to world
 * coordinates.
 */
package dev.belnerix.argo;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class ArgoPiece extends TemplateStructurePiece {
    private final int sea;
    private final long lootSeed;

    public ArgoPiece(StructureTemplateManager templates, BlockPos origin, Rotation rotation,
                     int seaLevel, long lootSeed) {
        super(ArgoWorldgen.PIECE, 0, templates, ArgoWorldgen.TEMPLATE, ArgoWorldgen.TEMPLATE.toString(),
                settings(rotation, seaLevel, lootSeed), origin);
        this.sea = seaLevel;
        this.lootSeed = lootSeed;
    }

    public ArgoPiece(StructureTemplateManager templates, CompoundTag tag) {
        super(ArgoWorldgen.PIECE, tag, templates,
                id -> settings(Rotation.valueOf(tag.m_128461_("ArgoRotation")),
                        tag.m_128451_("ArgoSea"), tag.m_128454_("ArgoLootSeed")));
        this.sea = tag.m_128451_("ArgoSea");
        this.lootSeed = tag.m_128454_("ArgoLootSeed");
    }

    /**
     * Shared by both constructors; the attached ArgoProcessor makes the per-block water and loot
     * edits.
     */
    public static StructurePlaceSettings settings(Rotation rotation, int seaLevel, long lootSeed) {
        return new StructurePlaceSettings()
                .m_74379_(rotation).m_74392_(true).m_163782_(false)
                .m_74402_(true).m_74383_(new ArgoProcessor(seaLevel, lootSeed));
    }

    /**
     * Rotates MAIN about the template origin by this piece's rotation, then adds the template
     * position. With Rotation.NONE and origin (100, 60, 200), the result is (135, 62, 214).
     */
    public BlockPos cluePosition() {
        return StructureTemplate.m_74593_(ArgoProcessor.MAIN, Mirror.NONE, m_6830_(), BlockPos.f_121853_)
                .m_121955_(f_73658_);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        tag.m_128359_("ArgoRotation", m_6830_().name());
        tag.m_128405_("ArgoSea", sea);
        tag.m_128356_("ArgoLootSeed", lootSeed);
        tag.m_128405_("ArgoDesign", 3);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                          RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos origin) {
        // Outside the overworld, nothing from the template is placed in this chunk.
        if (!level.m_6018_().m_46472_().equals(Level.f_46428_)) return;
        super.m_213694_(level, manager, generator, random, box, chunk, origin);
    }

    /**
     * Data markers in the template are ignored.
     */
    @Override
    protected void m_213704_(String key, BlockPos pos, ServerLevelAccessor level, RandomSource random,
                             BoundingBox box) {}
}
