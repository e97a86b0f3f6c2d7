/*
 * Places one temple kind's template, rotated, into the world as a single structure piece. Both
 * constructors, fresh and loaded from a saved tag, end in prepare, which swaps in the kind's
 * template and extends the bounding box. Saving writes the rotation and the kind so that loading
 * rebuilds the same settings. Placement runs only in the overworld. It fills marble under the
 * footprint and clears the box to air, then lets the template place itself while the shared
 * vegetation flag is set.
 */
package dev.belnerix.worldgen.hebe;

import dev.belnerix.temple.TempleKind;
import dev.belnerix.temple.TempleTemplateOps;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.registries.ForgeRegistries;

public final class HebeTemplePiece extends TemplateStructurePiece {
    private final TempleKind kind;

    public HebeTemplePiece(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        this(templates, pos, rotation, TempleKind.HEBE);
    }

    public HebeTemplePiece(StructureTemplateManager templates, BlockPos pos, Rotation rotation, TempleKind kind) {
        super(HebeWorldgen.piece(kind), 0, templates,
                new ResourceLocation(kind.structure), kind.structure, settings(rotation), pos);
        this.kind = kind;
        prepare(templates);
    }

    /**
     * The rotation comes from the HebeRotation string, which must name a Rotation constant or
     * valueOf throws.
     */
    public HebeTemplePiece(StructureTemplateManager templates, CompoundTag tag) {
        super(HebeWorldgen.piece(kind(tag)), tag, templates,
                id -> settings(Rotation.valueOf(tag.m_128461_("HebeRotation"))));
        kind = kind(tag);
        prepare(templates);
    }

    /**
     * Tags saved without a TempleKind entry load as Hebe.
     */
    private static TempleKind kind(CompoundTag tag) {
        return tag.m_128441_("TempleKind")
                ? TempleKind.valueOf(tag.m_128461_("TempleKind"))
                : TempleKind.HEBE;
    }

    /**
     * Settings are derived from the rotation alone, so saving the rotation is enough to rebuild
     * them on load.
     */
    public static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings()
                .m_74379_(rotation)
                .m_74392_(true)
                .m_163782_(false)
                .m_74402_(true)
                .m_74383_(BlockIgnoreProcessor.f_74046_);
    }

    /**
     * Runs after the super constructor has set the template, placement and position. The box
     * starts from the prepared template's bounds, then goes down by fill(kind) and up by 2 so the
     * filling and clearing in placement stay inside the piece. For example, with a fill of 4 and a
     * template spanning y 70 to 85, the box spans 66 to 87.
     */
    private void prepare(StructureTemplateManager templates) {
        f_73656_ = TempleTemplateOps.prepare(templates, f_73656_, kind, f_73657_.m_74404_(), f_73657_.m_74404_().ordinal());
        BoundingBox box = f_73656_.m_74633_(f_73657_, f_73658_);
        f_73383_ = new BoundingBox(box.m_162395_(), box.m_162396_() - TempleTerrain.fill(kind), box.m_162398_(),
                box.m_162399_(), box.m_162400_() + 2, box.m_162401_());
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        tag.m_128359_("HebeRotation", f_73657_.m_74404_().name());
        tag.m_128359_("TempleKind", kind.name());
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        // Pieces in other dimensions place nothing.
        if (!level.m_6018_().m_46472_().equals(Level.f_46428_)) return;
        // Restores the earlier flag value rather than false, so an outer placement that had set it
        // keeps it set.
        boolean was = TempleVegetation.PLACING.get();
        TempleVegetation.PLACING.set(true);
        try {
            Block stone = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "olympus_white_marble"));
            BoundingBox bounds = f_73656_.m_74633_(f_73657_, f_73658_);
            for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); x++) for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); z++) {
                BlockPos floor = new BlockPos(x, f_73658_.m_123342_(), z);
                // Walks down from one below the floor and fills with marble until the first solid,
                // dry block. Positions outside the chunk box are skipped, but the walk carries on
                // past them.
                for (int depth = 1; depth <= TempleTerrain.fill(kind); depth++) {
                    BlockPos pos = floor.m_6625_(depth);
                    if (!chunkBox.m_71051_(pos)) continue;
                    BlockState state = level.m_8055_(pos);
                    if (state.m_280296_() && state.m_60819_().m_76178_()) break;
                    level.m_7731_(pos, stone.m_49966_(), 2);
                }
                // Clears the template box plus two layers above it to air, leaving any position
                // that holds a block entity.
                for (int y = bounds.m_162396_(); y <= bounds.m_162400_() + 2; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (chunkBox.m_71051_(pos) && level.m_7702_(pos) == null) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
            // The template is placed only after the ground is filled and the space cleared, so its
            // blocks are not overwritten.
            super.m_213694_(level, manager, generator, random, chunkBox, chunk, pivot);
        } finally {
            TempleVegetation.PLACING.set(was);
        }
    }

    /**
     * Data markers in the template are ignored.
     */
    @Override
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
    }
}
