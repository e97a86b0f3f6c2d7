/*
 * Places one of four quadrant templates of the Sleeping Wood site during world generation. Each
 * piece is built from a part index that picks its template and offset, and every piece keeps the
 * site's shared origin and rotation so it can report the site after saving and loading. Placement
 * clears vegetation inside the chunk's box first, with TempleVegetation.PLACING set to true for
 * the duration and then put back to its previous value. Only the piece with part index 0 tells
 * SleepingWoodEncounters that the site was placed.
 */
package dev.belnerix.sleepingwood;

import dev.belnerix.worldgen.hebe.TempleVegetation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class SleepingWoodPiece extends TemplateStructurePiece {
    /**
     * The offset is an unrotated position relative to the site origin; for example, name
     * north_west gives the id belnerix:sleeping_wood/north_west.
     */
    public record Module(String name, BlockPos offset) {
        public ResourceLocation id() {
            return new ResourceLocation("belnerix", "sleeping_wood/" + name);
        }
    }

    /**
     * The four quadrants use x -23 or 1 and z -20 or 3, and every quadrant starts 9 blocks below
     * the origin; StructureGen and manual placement both iterate this list in this order.
     */
    public static final List<Module> MODULES = List.of(
            new Module("north_west", new BlockPos(-23, -9, -20)),
            new Module("north_east", new BlockPos(1, -9, -20)),
            new Module("south_west", new BlockPos(-23, -9, 3)),
            new Module("south_east", new BlockPos(1, -9, 3)));

    private final SleepingWoodAnchors anchors;

    public SleepingWoodAnchors anchors() {
        return anchors;
    }

    public SleepingWoodPiece(StructureTemplateManager manager, BlockPos origin, Rotation rotation, int part) {
        // The part index goes to the superclass as its second argument, which is what the part-0
        // check after placement reads back.
        super(SleepingWoodWorldgen.PIECE, part, manager, MODULES.get(part).id(), MODULES.get(part).id().toString(), settings(rotation), new SleepingWoodAnchors(
                origin, rotation).block(MODULES.get(part).offset().m_123341_(), MODULES.get(part).offset().m_123342_(),
                MODULES.get(part).offset().m_123343_()));
        anchors = new SleepingWoodAnchors(origin.m_7949_(), rotation);
    }

    /**
     * Rebuilds a saved piece; both keys must stay in step with the save method, since a rotation
     * name that is not a Rotation constant makes valueOf throw.
     */
    public SleepingWoodPiece(StructureTemplateManager manager, CompoundTag tag) {
        super(SleepingWoodWorldgen.PIECE, tag, manager, id -> settings(Rotation.valueOf(tag.m_128461_("SleepingRotation"))));
        anchors = new SleepingWoodAnchors(BlockPos.m_122022_(tag.m_128454_("SleepingOrigin")), Rotation.valueOf(
                tag.m_128461_("SleepingRotation")));
    }

    /**
     * Generation, manual placement and repair all share these settings, so measured boxes and
     * rotated block positions match across paths.
     */
    public static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings().m_74379_(rotation).m_74392_(true).m_163782_(false)
                .m_74402_(true);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        // The origin is stored as a packed long and read back by the loading constructor.
        tag.m_128356_("SleepingOrigin", anchors.origin().m_121878_());
        tag.m_128359_("SleepingRotation", anchors.rotation().name());
    }

    /**
     * The marker hook is left empty, so no marker in the templates triggers extra work.
     */
    @Override
    protected void m_213704_(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random,
                                    BoundingBox box) {
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
                            BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        // The previous flag value is saved and restored in finally, so nested or failing placement
        // leaves it as it was found.
        boolean placing = TempleVegetation.PLACING.get();
        TempleVegetation.PLACING.set(true);
        try {
            // Clearing is limited to the chunk box handed in, so this piece only touches blocks of
            // the chunk being generated.
            SleepingWoodVegetation.beforePlacement(level, f_73656_, f_73658_, f_73657_, box);
            super.m_213694_(level, manager, generator, random, box, chunk, pivot);
        } finally {
            TempleVegetation.PLACING.set(placing);
        }
        // only the first piece reports the finished site
        if (m_73548_() == 0) {
            SleepingWoodEncounters.placed(level.m_6018_(), anchors);
        }
    }
}
