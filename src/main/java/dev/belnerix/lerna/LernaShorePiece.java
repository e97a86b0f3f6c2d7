/*
 * Reshapes the ground in a band around the marsh so it blends from a per-column coastline height
 * into the natural height. A 144 by 136 map, read once from a resource, gives each column a shore
 * distance and an edge offset; columns with distance zero are left untouched. Each column inside
 * both the piece box and the clip box gets a supported surface, a smoothstep target from
 * LernaLayout.shoreHeight and a refilled vertical band. Any column holding a block entity is
 * skipped. Each placement call ends by sending LernaEncounters a notice for its chunk.
 */
package dev.belnerix.lerna;

import dev.belnerix.worldgen.hebe.TempleVegetation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class LernaShorePiece extends StructurePiece {
    /**
     * The footprint plus 16 blocks on each side: 112 + 32 and 104 + 32, matching the box from
     * origin -72..+71 and -68..+67.
     */
    private static final int WIDTH = 144;
    private static final int DEPTH = 136;
    /**
     * Loaded during static initialization; a missing or malformed resource fails class
     * initialization.
     */
    private static final byte[] SHORE = loadMap();
    private final BlockPos origin;

    // 8-byte header followed by two bytes per column: shore distance and edge elevation offset.
    private static byte[] loadMap() {
        try (InputStream stream = LernaShorePiece.class.getResourceAsStream(
            "/data/belnerix/lerna/shoreline.bin"
        )) {
            if (stream == null) throw new IOException("Missing Lerna shore map");
            byte[] loaded = stream.readAllBytes();
            // Length must equal the header plus two bytes for each of the 144 * 136 columns, and
            // the first eight bytes must match the fixed header.
            if (loaded.length != 8 + WIDTH * DEPTH * 2
                || !Arrays.equals(
                    Arrays.copyOf(loaded, 8),
                    new byte[] {'L', 'E', 'R', 'N', 'A', '1', 0, 0}
                )) {
                throw new IOException("Invalid Lerna shore map");
            }
            return loaded;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read Lerna shore map", exception);
        }
    }

    public LernaShorePiece(BlockPos origin) {
        // The box runs from SHORE below the origin to MAX_Y above it; 9 is passed as the second
        // super argument.
        super(
            LernaWorldgen.SHORE,
            9,
            new BoundingBox(
                origin.m_123341_() - 72,
                origin.m_123342_() - LernaLayout.SHORE,
                origin.m_123343_() - 68,
                origin.m_123341_() + 71,
                origin.m_123342_() + LernaLayout.MAX_Y,
                origin.m_123343_() + 67
            )
        );
        this.origin = origin.m_7949_();
    }

    public LernaShorePiece(CompoundTag tag) {
        super(LernaWorldgen.SHORE, tag);
        origin = BlockPos.m_122022_(tag.m_128454_("LernaOrigin"));
    }

    @Override
    protected void m_183620_(
        StructurePieceSerializationContext context,
        CompoundTag tag
    ) {
        // Only the origin is added here; the loading constructor reads it back.
        tag.m_128356_("LernaOrigin", origin.m_121878_());
    }

    @Override
    public void m_213694_(
        WorldGenLevel level,
        StructureManager manager,
        ChunkGenerator generator,
        RandomSource random,
        BoundingBox clip,
        ChunkPos chunk,
        BlockPos pivot
    ) {
        int waterY = origin.m_123342_();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        boolean previous = TempleVegetation.PLACING.get();
        TempleVegetation.PLACING.set(true);
        try {
            // Iterates only over the overlap of the piece box and the clip.
            for (int x = Math.max(f_73383_.m_162395_(), clip.m_162395_()); x <= Math.min(f_73383_.m_162399_(), clip.m_162399_()); x++) {
                for (int z = Math.max(f_73383_.m_162398_(), clip.m_162398_()); z <= Math.min(f_73383_.m_162401_(), clip.m_162401_()); z++) {
                    // Row-major index into the map after the header. Column (origin.x, origin.z)
                    // gives 8 + (68 * 144 + 72) * 2 = 19736.
                    int cell = 8 + (((z - origin.m_123343_() + 68) * WIDTH) + x - origin.m_123341_() + 72) * 2;
                    // Shore distance is read unsigned, 0..255, but the blend saturates at 16.
                    int influence = SHORE[cell] & 255;
                    if (influence == 0) continue;

                    // The scan starts one below the heightmap top, capped at the footprint
                    // ceiling.
                    int shoreline = Math.min(
                        waterY + LernaLayout.MAX_Y,
                        level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1
                    );
                    int surface = shoreline;
                    boolean protectedColumn = false;
                    boolean supportedSurface = false;
                    // Walks down to 12 below water. A block entity protects the column; otherwise
                    // the first fluid-free, sturdy-topped block in neither tag is the surface.
                    while (surface >= waterY - 12) {
                        mutable.m_122178_(x, surface, z);
                        BlockState state = level.m_8055_(mutable);
                        if (state.m_155947_()) {
                            protectedColumn = true;
                            break;
                        }
                        if (state.m_60819_().m_76178_()
                            && !state.m_204336_(BlockTags.f_13106_)
                            && !state.m_204336_(BlockTags.f_13035_)
                            && state.m_60783_(level, mutable, Direction.UP)) {
                            supportedSurface = true;
                            break;
                        }
                        surface--;
                    }
                    if (protectedColumn || !supportedSurface) continue;

                    // The edge offset is a signed byte, so the coastline may sit below water.
                    int coastline = waterY + SHORE[cell + 1];
                    int target = LernaLayout.shoreHeight(surface, coastline, influence);
                    // With water 62, surface 70, distance 8 and offset -1, the target is round(61
                    // + 9 * 0.5) = 66, the foundation max(46, 63) = 63 and the ceiling max(70, 67)
                    // = 70.
                    int foundation = Math.max(waterY - LernaLayout.SHORE, Math.min(surface, target) - 3);
                    int featureCeiling = Math.max(shoreline, Math.max(target, waterY) + 1);
                    // Scanning the whole band first means a column is either rewritten entirely or
                    // left as it is.
                    for (int y = foundation; y <= featureCeiling; y++) {
                        mutable.m_122178_(x, y, z);
                        if (level.m_8055_(mutable).m_155947_()) {
                            protectedColumn = true;
                            break;
                        }
                    }
                    if (protectedColumn) continue;

                    for (int y = foundation; y <= featureCeiling; y++) {
                        mutable.m_122178_(x, y, z);
                        // Cells outside the clip are left alone.
                        if (!clip.m_71051_(mutable)) continue;
                        Block block;
                        // Above the target the band gets f_49990_ up to waterY and f_50016_
                        // higher. The target block depends on whether it lies within one block of
                        // water, the two blocks below use f_50493_ and the rest f_50069_. In the
                        // example, 67..70 get f_50016_, 66 gets f_50440_, 64..65 get f_50493_ and
                        // 63 gets f_50069_.
                        if (y > target) {
                            block = y <= waterY ? Blocks.f_49990_ : Blocks.f_50016_;
                        } else if (y == target) {
                            block = target <= waterY + 1 ? Blocks.f_220864_ : Blocks.f_50440_;
                        } else if (y >= target - 2) {
                            block = Blocks.f_50493_;
                        } else {
                            block = Blocks.f_50069_;
                        }
                        level.m_7731_(mutable, block.m_49966_(), 2);
                    }
                }
            }
        } finally {
            TempleVegetation.PLACING.set(previous);
        }
        // Sent after the flag is restored; LernaEncounters.placed filters the level and queues the
        // chunk for marking.
        LernaEncounters.placed(level.m_6018_(), origin, chunk);
    }
}
