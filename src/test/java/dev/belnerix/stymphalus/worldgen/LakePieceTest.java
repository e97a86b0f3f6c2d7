/*
 * Builds a lake StructureStart that holds one LakePiece and places it one chunk at a time. It then
 * reads blocks back at offsets from the platform position. The first test places chunk 0,0 and
 * checks tile, marble, foundation, water and air there. It also confirms the western neighbour
 * stays unwritten until chunk -1,0 is placed, and after one tick expects a single battle site of
 * radius 52 for this platform. The second test writes a piece to a tag and reads it back through
 * the registered piece type.
 */
package dev.belnerix.stymphalus.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belnerix.olympus.OlympusBuildingBlocks;
import dev.belnerix.stymphalus.StymphalusBattles;
import host.Boot;
import host.Host;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Stymphalian lake: its structure piece sculpts the basin and platform chunk by chunk and registers a battle site. */
class LakePieceTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);
    private final ServerLevel level = boot.level;

    /** StructureStart.placeInChunk for one chunk, as chunk generation runs it. */
    private void placeInChunk(BlockPos platform, ChunkPos chunk) {
        // A fresh start is built on every call, each holding one new piece, so the two placed
        // chunks share only the platform position.
        StructureStart start = new StructureStart(new LakeStructure(new Structure.StructureSettings(null)), chunk, 0,
                new PiecesContainer(List.of(new LakePiece(platform))));
        // The box runs from the chunk's starting x and z to 15 beyond them, covering only this
        // chunk's 16 by 16 columns. Its vertical limits come from the level.
        BoundingBox box = new BoundingBox(chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                chunk.m_45604_() + 15, level.m_151558_() - 1, chunk.m_45605_() + 15);
        // The null arguments and a new random source are passed as given; the box and the chunk
        // bound what gets written.
        start.m_226850_(level, null, null, RandomSource.m_216327_(), box, chunk);
    }

    /**
     * Looks up the block at an offset from the platform, so the checks below read as positions
     * relative to it.
     */
    private Block at(BlockPos platform, int x, int y, int z) {
        return level.m_8055_(platform.m_7918_(x, y, z)).m_60734_();
    }

    @Test
    void lakeIsSculptedInsideTheChunkOnlyAndRegistersOneBattleSite() {
        BlockPos platform = new BlockPos(0, 80, 0);
        placeInChunk(platform, new ChunkPos(0, 0));
        assertEquals(OlympusBuildingBlocks.SACRED_TILE.get(), at(platform, 0, -1, 2)); // centre cross
        assertEquals(OlympusBuildingBlocks.WHITE_MARBLE.get(), at(platform, 2, -1, 3));
        assertEquals(OlympusBuildingBlocks.LIGHT_CARVED_MARBLE.get(), at(platform, 4, -1, 4)); // rim
        assertEquals(Blocks.f_50222_, at(platform, 2, -8, 2)); // foundation
        assertEquals(Blocks.f_49990_, at(platform, 12, -3, 12)); // lake surface
        assertEquals(Blocks.f_50016_, at(platform, 12, -2, 12));
        // The platform sits at x 0, the first column of chunk 0, so offset x -2 falls in chunk -1.
        // That block still reads as air after placing chunk 0,0 only.
        assertEquals(Blocks.f_50016_, at(platform, -2, -1, 2)); // the neighbouring chunk is not written
        placeInChunk(platform, new ChunkPos(-1, 0));
        assertEquals(OlympusBuildingBlocks.WHITE_MARBLE.get(), at(platform, -2, -1, 2));
        // One tick runs before StymphalusBattles is read. The filter keeps only sites whose
        // platform equals this one.
        boot.tick();
        var sites = StymphalusBattles.get(level).sites().stream().filter(s -> s.platform().equals(platform)).toList();
        assertEquals(1, sites.size()); // both chunks reported the platform; one site
        assertEquals(52.0, sites.get(0).radius());
    }

    @Test
    void pieceReloadsItsPlatformThroughItsRegisteredType() {
        LakePiece piece = new LakePiece(new BlockPos(100, 64, -300));
        CompoundTag tag = new CompoundTag();
        // Writes the piece into the empty tag, then loads it back through LakeWorldgen.PIECE, with
        // null passed as the first argument to both.
        piece.m_183620_(null, tag);
        LakePiece loaded = (LakePiece) LakeWorldgen.PIECE.m_214007_(null, tag);
        assertEquals(new BlockPos(100, 64, -300), loaded.platform);
    }
}
