/*
 * Structure piece that records the lake's platform position and saves it under "Platform". When
 * placed, it builds the lake through LakeSculpt, limited to the given clip box, and then reports
 * the platform to StymphalusBattles. The piece's own box is LakeSculpt.bounds around the platform.
 */
package dev.belnerix.stymphalus.worldgen;

import dev.belnerix.stymphalus.StymphalusBattles;
import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class LakePiece extends StructurePiece {
    public final BlockPos platform;

    public LakePiece(BlockPos p) {
        super(LakeWorldgen.PIECE, 0, LakeSculpt.bounds(p));
        this.platform = p.m_7949_();
    }

    public LakePiece(CompoundTag tag) {
        super(LakeWorldgen.PIECE, tag);
        // Reads back the long written by m_183620_; both sides use the same "Platform" key.
        this.platform = BlockPos.m_122022_(tag.m_128454_("Platform"));
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128356_("Platform", platform.m_121878_());
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        // The earlier flag value is saved and restored in finally, so a value set by an enclosing
        // caller survives and an exception inside build cannot leave the flag on.
        boolean previous = TempleVegetation.PLACING.get();
        TempleVegetation.PLACING.set(true);
        try {
            LakeSculpt.build(platform, clip,
                    (pos, state) -> level.m_7731_(pos, state, 2));
        } finally {
            TempleVegetation.PLACING.set(previous);
        }
        // Runs on every call, after the clipped build has finished.
        StymphalusBattles.placed(level.m_6018_(), platform);
    }
}
