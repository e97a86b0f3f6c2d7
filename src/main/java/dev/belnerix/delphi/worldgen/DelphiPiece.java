/*
 * Template piece that places the Delphi structure and then props its floor up from below. Both
 * constructors end with prepare(), which extends the bounding box five blocks downward, the depth
 * the support loop may fill. Saving writes the rotation under DelphiRotation, and the load
 * constructor reads it back to rebuild the same place settings. Placement runs only when the
 * level's m_46472_() equals Level.f_46428_. TempleVegetation.PLACING is marked for the duration of
 * the base template placement.
 */
package dev.belnerix.delphi.worldgen;

import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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

public final class DelphiPiece extends TemplateStructurePiece {
    public DelphiPiece(StructureTemplateManager manager, BlockPos origin, Rotation rotation) {
        super(DelphiWorldgen.PIECE, 0, manager, DelphiWorldgen.ID, DelphiWorldgen.ID.toString(), settings(rotation), origin);
        prepare();
    }

    /**
     * Depends on DelphiRotation as written by m_183620_; the stored enum name goes back through
     * Rotation.valueOf.
     */
    public DelphiPiece(StructureTemplateManager manager, CompoundTag tag) {
        super(DelphiWorldgen.PIECE, tag, manager, id -> settings(Rotation.valueOf(tag.m_128461_("DelphiRotation"))));
        prepare();
    }

    public static StructurePlaceSettings settings(Rotation rotation) {
        return new StructurePlaceSettings()
                .m_74379_(rotation).m_74392_(true).m_163782_(false).m_74402_(true);
    }

    public BlockPos origin() {
        return f_73658_.m_7949_();
    }

    public Rotation rotation() {
        return f_73657_.m_74404_();
    }

    /**
     * Maps template coordinates the same way DelphiTerrain.evaluate does: m_7954_ with the piece
     * rotation, then offset from f_73658_.
     */
    public BlockPos local(BlockPos pos) {
        return f_73658_.m_121955_(pos.m_7954_(rotation()));
    }

    private void prepare() {
        BoundingBox box = f_73656_.m_74633_(f_73657_, f_73658_);
        // The second BoundingBox argument is the lower y bound; taking 5 off it matches the five
        // support layers filled below the floor.
        f_73383_ = new BoundingBox(box.m_162395_(), box.m_162396_() - 5,
                box.m_162398_(), box.m_162399_(), box.m_162400_(), box.m_162401_());
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        tag.m_128359_("DelphiRotation", rotation().name());
        tag.m_128405_("DelphiDesign", 1);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        if (!level.m_6018_().m_46472_().equals(Level.f_46428_)) {
            return;
        }
        // The flag is saved and restored rather than cleared, so a nested placement keeps an outer
        // true. Because the restore sits in finally, it also happens when the base placement
        // throws.
        boolean previous = TempleVegetation.PLACING.get();
        TempleVegetation.PLACING.set(true);
        try {
            super.m_213694_(level, structures, generator, random, chunkBox, chunk, pivot);
        } finally {
            TempleVegetation.PLACING.set(previous);
            // prepare() runs again after the base call so the box ends up enlarged again.
            prepare();
        }
        // Fill support blocks below each floor column until solid ground or a block entity is reached.
        for (int x = 0; x < 43; x++) {
            for (int z = 0; z < 39; z++) {
                int floor = DelphiTerrain.floor(x, z);
                if (floor < 0) {
                    continue;
                }
                // The bottom is at template y max(0, floor - 3), and depths 1 to 5 go below it.
                // For floor 12 the bottom is 9, so y 8 down to 4 is filled. For floor 3 the bottom
                // is 0, so y -1 down to -5 is filled.
                BlockPos bottom = local(new BlockPos(x, Math.max(0, floor - 3), z));
                for (int depth = 1; depth <= 5; depth++) {
                    BlockPos p = bottom.m_6625_(depth);
                    // Stops the column once it leaves chunkBox, so each call writes only inside
                    // the chunk being placed.
                    if (!chunkBox.m_71051_(p)) {
                        break;
                    }
                    BlockState state = level.m_8055_(p);
                    // The stop test matches the one DelphiTerrain.evaluate applies when it demands
                    // bearing ground within MAX_SUPPORT blocks. A block with a block entity also
                    // ends the column and is not replaced.
                    if ((state.m_280296_() && state.m_60819_().m_76178_()) || level.m_7702_(p) != null) {
                        break;
                    }
                    // The first layer uses Blocks.f_50222_ and deeper layers use Blocks.f_50334_,
                    // all set with flag 2.
                    level.m_7731_(p, (depth == 1 ? Blocks.f_50222_ : Blocks.f_50334_).m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Marker strings from the template are ignored.
     */
    @Override
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random,
            BoundingBox bounds) {
    }
}
