/*
 * Fits terrain to a structure body while chunks are post-processed. The first constructor derives
 * the piece's own box from the body, the mode and a surface height. The tag constructor and the
 * save method store and restore the body, mode, origin and rotation under matching keys. Placement
 * walks each column where the chunk's clip box meets the piece box and writes every block through
 * one helper that leaves block-entity positions untouched, with the vegetation placing flag raised
 * for the whole pass.
 */
package dev.belnerix.worldgen.nearby;

import dev.belnerix.delphi.worldgen.DelphiTerrain;
import dev.belnerix.worldgen.hebe.HebeWorldgen;
import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Fits the ground around a nearby structure's body.
 * <p>
 * In {@code mode 2} the body is filled and wrapped in a two-block shell. In the
 * other modes the body and two blocks above it are cleared, and each column
 * below is filled downwards until it meets solid ground or a block entity; in
 * {@code mode 1} the fill starts from the terrain floor of that column.
 */
public final class NearbyTerrainPiece extends StructurePiece {

    /**
     * The structure's own box: the piece box is derived from it, and mode 2 tests each position
     * against it to tell rim from inside.
     */
    private final BoundingBox body;
    /**
     * Mode 2 builds the shell, mode 1 fills from the terrain floor, and any other value fills from
     * just below the body.
     */
    private final int mode;
    /**
     * Origin and rotation are read only in mode 1, to map world columns back to the structure's
     * local frame.
     */
    private final BlockPos origin;
    private final Rotation rotation;

    public NearbyTerrainPiece(BoundingBox body, int mode, int surfaceY, BlockPos origin,
            Rotation rotation) {
        // Mode 2 widens X and Z by two and lowers the bottom by two, while other modes keep X and
        // Z and reach down 96 blocks; the bottom never drops to surfaceY or below. For example, a
        // body spanning Y 70 to 80 with surfaceY 63 in mode 0 gives a bottom of max(64, -26) = 64
        // and a top of 82.
        super(HebeWorldgen.NEARBY_TERRAIN.get(), 0, new BoundingBox(
                        body.m_162395_() - (mode == 2 ? 2 : 0),
                        Math.max(surfaceY + 1, body.m_162396_() - (mode == 2 ? 2 : 96)),
                        body.m_162398_() - (mode == 2 ? 2 : 0),
                        body.m_162399_() + (mode == 2 ? 2 : 0),
                        body.m_162400_() + 2,
                        body.m_162401_() + (mode == 2 ? 2 : 0)));
        this.body = body;
        this.mode = mode;
        this.origin = origin;
        this.rotation = rotation;
    }

    public NearbyTerrainPiece(CompoundTag tag) {
        super(HebeWorldgen.NEARBY_TERRAIN.get(), tag);
        // Reads the six ints in the order the save method writes them: min X, Y, Z, then max X, Y,
        // Z.
        int[] ints = tag.m_128465_("Body");
        body = new BoundingBox(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
        mode = tag.m_128451_("Mode");
        origin = BlockPos.m_122022_(tag.m_128454_("Origin"));
        // Enum.valueOf throws if the stored name is not a Rotation constant.
        rotation = Rotation.valueOf(tag.m_128461_("Rotation"));
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128385_("Body", new int[] {body.m_162395_(), body.m_162396_(), body.m_162398_(),
                body.m_162399_(), body.m_162400_(), body.m_162401_()});
        tag.m_128405_("Mode", mode);
        tag.m_128356_("Origin", origin.m_121878_());
        tag.m_128359_("Rotation", rotation.name());
    }

    // Writes the block unless a block entity already stands there.
    private static void set(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (level.m_7702_(pos) == null) {
            level.m_7731_(pos, state, 2);
        }
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures,
            ChunkGenerator generator, RandomSource random, BoundingBox clip,
            ChunkPos chunkPos, BlockPos pivot) {
        // Flag vegetation placement as in progress, restoring the previous state afterwards.
        boolean wasPlacing = TempleVegetation.PLACING.get();
        // The previous value is restored in the finally block instead of being cleared, so an
        // enclosing pass that already raised the flag keeps it, and an exception cannot leave the
        // flag raised.
        TempleVegetation.PLACING.set(true);
        try {
            // X and Z are intersected with the piece box; when the boxes do not overlap, max ends
            // up below min and no column is visited. Y is checked per position instead.
            int minX = Math.max(clip.m_162395_(), f_73383_.m_162395_());
            int maxX = Math.min(clip.m_162399_(), f_73383_.m_162399_());
            int minZ = Math.max(clip.m_162398_(), f_73383_.m_162398_());
            int maxZ = Math.min(clip.m_162401_(), f_73383_.m_162401_());
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (mode == 2) {
                        for (int y = f_73383_.m_162396_(); y <= f_73383_.m_162400_(); y++) {
                            BlockPos pos = new BlockPos(x, y, z);
                            if (clip.m_71051_(pos)) {
                                // A position is rim if it lies outside the body on any axis; for
                                // example, with a body min X of 10, x = 8 and x = 9 are rim.
                                boolean rim = x < body.m_162395_() || x > body.m_162399_()
                                        || z < body.m_162398_() || z > body.m_162401_()
                                        || y < body.m_162396_() || y > body.m_162400_();
                                set(level, pos, (rim ? Blocks.f_50069_ : Blocks.f_50627_)
                                        .m_49966_());
                            }
                        }
                        // Mode 2 skips the clearing and the downward fill.
                        continue;
                    }
                    // Clear the body and two blocks above it.
                    for (int y = body.m_162396_(); y <= body.m_162400_() + 2; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (clip.m_71051_(pos)) {
                            set(level, pos, Blocks.f_50016_.m_49966_());
                        }
                    }
                    // In mode 1 the fill starts below the terrain floor, looked up
                    // in the structure's unrotated local coordinates.
                    int surface = body.m_162396_() - 1;
                    // Outside mode 1 the fill starts one block under the body's bottom.
                    if (mode == 1) {
                        // Subtracting the origin gives the local offset, and (4 - ordinal) & 3
                        // picks the inverse rotation: CLOCKWISE_90 (ordinal 1) becomes
                        // COUNTERCLOCKWISE_90 (ordinal 3), and NONE stays NONE.
                        BlockPos localRotated = new BlockPos(x - origin.m_123341_(), 0,
                                z - origin.m_123343_()).m_7954_(
                                Rotation.values()[(4 - rotation.ordinal()) & 3]);
                        int current = DelphiTerrain.floor(localRotated.m_123341_(),
                                localRotated.m_123343_());
                        // A negative floor skips only this column's fill; its clearing has already
                        // been done.
                        if (current < 0) {
                            continue;
                        }
                        // The floor is lowered by three, clamped at zero and offset from the
                        // origin's Y. For example, origin Y 64 with floor 7 gives 64 + 4 - 1 = 67,
                        // and floor 2 gives 63.
                        surface = origin.m_123342_() + Math.max(0, current - 3) - 1;
                    }
                    for (int y = surface; y >= f_73383_.m_162396_(); y--) {
                        BlockPos pos = new BlockPos(x, y, z);
                        // Positions outside the clip's Y range are skipped without ending the
                        // walk.
                        if (!clip.m_71051_(pos)) {
                            continue;
                        }
                        // A solid block that holds fluid does not stop the walk, so it gets
                        // overwritten.
                        BlockState existing = level.m_8055_(pos);
                        if ((existing.m_280296_() && existing.m_60819_().m_76178_())
                                || level.m_7702_(pos) != null) {
                            // Stop at the first solid, fluid-free block or block entity.
                            break;
                        }
                        set(level, pos, Blocks.f_50334_.m_49966_());
                    }
                }
            }
        } finally {
            TempleVegetation.PLACING.set(wasPlacing);
        }
    }
}
