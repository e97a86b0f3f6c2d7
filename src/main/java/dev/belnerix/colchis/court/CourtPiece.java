/*
 * Places one named court template at the court origin plus its rotated offset, and saves origin,
 * rotation and module name in the piece's tag. Placement runs only in the Level.f_46428_
 * dimension, with TempleVegetation.PLACING held true for its duration. After a module whose name
 * starts with "terrain_" is placed, each solid block of its lowest layer inside the generated box
 * gets a filler column beneath it, at most 16 deep.
 */
package dev.belnerix.colchis.court;

import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * One template module of the Colchis court, placed relative to the court
 * origin. Terrain modules are additionally filled down to solid ground.
 */
public final class CourtPiece extends TemplateStructurePiece {
    /**
     * The shared court origin, not this piece's own position, which is the origin plus the rotated
     * module offset.
     */
    private final BlockPos courtOrigin;
    private final String module;

    /**
     * The same id also serves as the template name passed to the superclass.
     */
    static ResourceLocation template(String name) {
        return new ResourceLocation("belnerix", "colchis_court/" + name);
    }

    public CourtPiece(StructureTemplateManager manager, BlockPos origin, Rotation rotation, CourtPlan.Module courtModule) {
        // Example: offset (4, 0, 0) under CLOCKWISE_90 becomes (0, 0, 4) before being added to the
        // origin.
        super(CourtWorldgen.PIECE, 0, manager, template(courtModule.name()),
                template(courtModule.name()).toString(), settings(rotation),
                origin.m_121955_(courtModule.offset().m_7954_(rotation)));
        this.courtOrigin = origin;
        this.module = courtModule.name();
    }

    public CourtPiece(StructureTemplateManager manager, CompoundTag tag) {
        // Rotation is restored by enum name from CourtRotation; the template and its position come
        // back through the superclass.
        super(CourtWorldgen.PIECE, tag, manager, name -> settings(Rotation.valueOf(tag.m_128461_("CourtRotation"))));
        this.courtOrigin = BlockPos.m_122022_(tag.m_128454_("CourtOrigin"));
        this.module = tag.m_128461_("CourtModule");
    }

    /**
     * Used for both new and loaded pieces, so placement flags match after a reload.
     */
    public static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().m_74379_(rotation).m_74392_(true).m_163782_(false)
                .m_74402_(true);
    }

    public BlockPos origin() { return courtOrigin; }
    /**
     * Read from the place settings, so a loaded piece reports the rotation restored from its tag.
     */
    public Rotation rotation() { return f_73657_.m_74404_(); }
    public String module() { return module; }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        tag.m_128359_("CourtRotation", rotation().name());
        tag.m_128356_("CourtOrigin", courtOrigin.m_121878_());
        tag.m_128359_("CourtModule", module);
        // CourtDesign is written as 1 but never read by this class.
        tag.m_128405_("CourtDesign", 1);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        // In any other dimension the piece places nothing, not even the template.
        if (!level.m_6018_().m_46472_().equals(Level.f_46428_))
            return;
        // Restored in finally, so a nested placement or an exception leaves the flag as it found
        // it.
        boolean previous = TempleVegetation.PLACING.get();
        TempleVegetation.PLACING.set(true);
        try {
            super.m_213694_(level, structures, generator, random, box, chunk, pivot);
            if (!module.startsWith("terrain_")) return;
            // Under each solid block of the module's bottom layer, fill up to
            // 16 blocks downwards until solid ground is reached.
            BoundingBox bounds = f_73656_.m_74633_(f_73657_, f_73658_);
            // The template's lowest y, the layer whose solid blocks get supported.
            int origin = bounds.m_162396_();
            // x and z cover only the overlap of the template bounds and the box being generated,
            // so each call writes only inside its own box.
            for (int x = Math.max(box.m_162395_(), bounds.m_162395_()); x <= Math.min(box.m_162399_(), bounds.m_162399_()); x++)
                for (int z = Math.max(box.m_162398_(), bounds.m_162398_()); z <= Math.min(box.m_162401_(), bounds.m_162401_()); z++) {
                    BlockPos top = new BlockPos(x, origin, z);
                    if (!level.m_8055_(top).m_280296_()) continue;
                    // The loop also stops above the minimum build height. Example: with the bottom
                    // layer at y 70 and ground at y 64, y 69 to 67 get the first block, 66 and 65
                    // the second, and the fill stops at 64.
                    for (int depth = 1; depth <= 16 && origin - depth > level.m_141937_(); depth++) {
                        BlockPos at = top.m_6625_(depth);
                        BlockState state = level.m_8055_(at);
                        // Stop at solid ground without fluid.
                        if (state.m_280296_() && state.m_60819_().m_76178_()) break;
                        // A solid block that holds fluid is overwritten as well; flag 2 updates
                        // clients without neighbour updates.
                        level.m_7731_(at, (depth < 4 ? Blocks.f_152496_ : Blocks.f_50069_)
                                .m_49966_(), 2);
                    }
                }
        } finally {
            TempleVegetation.PLACING.set(previous);
        }
    }

    /**
     * Data markers in the templates trigger nothing.
     */
    @Override
    protected void m_213704_(String marker, BlockPos position, ServerLevelAccessor level,
                              RandomSource random, BoundingBox box) {
    }
}
