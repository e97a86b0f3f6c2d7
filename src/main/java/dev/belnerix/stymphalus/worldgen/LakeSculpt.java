/*
 * Builds the whole lake scene around the platform position p: a roughly round basin with fill and
 * shore, a marble platform with stairs and columns, five ruins, a ring of cypresses and plants in
 * the shallows. Every write goes through set, which drops positions outside clip and forwards the
 * rest to sink. This lets a caller run the full build once per clip box, with each run writing
 * only its own slice. Varying block choices use hash, which depends only on the coordinates and p,
 * so separate clipped runs agree where they meet.
 */
package dev.belnerix.stymphalus.worldgen;

import dev.belnerix.olympus.ColumnModule;
import dev.belnerix.olympus.OlympusBuildingBlocks;
import dev.belnerix.olympus.OlympusColumnBlock;
import dev.belnerix.olympus.OlympusColumnRegistry;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Generates the lake basin, shoreline, ruins and the marble platform.
 */
public final class LakeSculpt {
    private final BlockPos p;
    private final BoundingBox clip;
    private final BiConsumer<BlockPos, BlockState> sink;

    /** Conservative maximum footprint used by structure pieces. */
    public static BoundingBox bounds(BlockPos p) {
        return new BoundingBox(p.m_123341_() - 48, p.m_123342_() - 9, p.m_123343_() - 48,
                p.m_123341_() + 48, p.m_123342_() + 14, p.m_123343_() + 48);
    }

    public static void build(BlockPos p, BoundingBox clip, BiConsumer<BlockPos, BlockState> sink) {
        new LakeSculpt(p, clip, sink).build();
    }

    private LakeSculpt(BlockPos p, BoundingBox clip, BiConsumer<BlockPos, BlockState> sink) {
        this.p = p; this.clip = clip; this.sink = sink;
    }

    /**
     * The only path to sink; positions outside clip are dropped without notice.
     */
    private void set(int x, int y, int z, BlockState state) {
        BlockPos at = p.m_7918_(x, y, z);
        if (clip.m_71051_(at)) sink.accept(at, state);
    }
    private void put(int x, int y, int z, Block block) {
        set(x, y, z, block.m_49966_());
    }
    /**
     * Returns 0 to 96 because of floorMod by 97, so a test like hash < 24 picks the first block
     * for about a quarter of columns; mixing in p's packed value makes the pattern differ from
     * lake to lake.
     */
    private int hash(int x, int z) {
        return Math.floorMod(x * 73428767 ^ z * 912931 ^ (int) p.m_121878_(), 97);
    }

    private void build() {
        var stone = Blocks.f_50069_;
        var marble = OlympusBuildingBlocks.WHITE_MARBLE.get();
        var carved = OlympusBuildingBlocks.LIGHT_CARVED_MARBLE.get();
        // The terrain loop is clamped to the part of the ±48 square that lies inside clip, so a
        // clipped run skips columns it could not write anyway.
        int minX = Math.max(-48, clip.m_162395_() - p.m_123341_());
        int maxX = Math.min(48, clip.m_162399_() - p.m_123341_());
        int minZ = Math.max(-48, clip.m_162398_() - p.m_123343_());
        int maxZ = Math.min(48, clip.m_162401_() - p.m_123343_());
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            double r = Math.hypot(x, z);
            // The shoreline stays between 44.6 and 48 blocks out, varying with direction; columns
            // more than one block past it are left untouched.
            double edge = 46.3 + Math.sin(Math.atan2(z, x) * 5.0) + Math.sin(Math.atan2(z, x) * 9.0) * 0.7;
            if (r > edge + 1) continue;
            // The floor rises toward the shore: r = 20 gives -8, r = 35 gives -8 + 2 = -6, r = 39
            // gives -3 and r = 45 gives -1, and it caps at 0 from about r = 46.2.
            int floor = r < 39 ? -8 + (int) Math.max(0, (r - 31) * 0.55) : -3 + (int) Math.min(3, (r - 39) * 0.42);
            for (int y = -9; y <= floor; y++) {
                // Stone fills each column up to the floor; the floor block itself depends on
                // whether r is below 37 and on hash.
                put(x, y, z, y == floor ? (r < 37 ? (hash(x, z) < 24 ? Blocks.f_49994_
                        : Blocks.f_50129_)
                        : (hash(x, z) < 25 ? Blocks.f_49992_
                        : Blocks.f_50493_)) : stone);
            }
            // Overwrites every cell above the floor up to 14: cells at or below -3 within radius
            // 40 get the first block type, all others the second.
            for (int y = floor + 1; y <= 14; y++) {
                put(x, y, z, y <= -3 && r < 40 ? Blocks.f_49990_
                        : Blocks.f_50016_);
            }
            // In the shore band from radius 40 to the edge, where the floor has reached -2 or
            // higher (from r of about 41.4), the floor block is swapped by hash.
            if (r >= 40 && r < edge && floor >= -2) {
                put(x, floor, z, hash(x, z) < 28 ? Blocks.f_50546_
                        : Blocks.f_50440_);
            }
        }
        // Platform: carved rim, tiled centre cross, marble fill, solid foundation below.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            // A nine by nine platform with its top layer at -1; every layer below it, down to -8,
            // is one foundation block.
            for (int y = -8; y < 0; y++) put(x, y, z,
                    y == -1 ? (Math.abs(x) == 4 || Math.abs(z) == 4 ? carved : (x == 0 || z == 0
                            ? OlympusBuildingBlocks.SACRED_TILE.get() : marble))
                            : Blocks.f_50222_);
        }
        // Each horizontal side gets a three-wide flight 5 to 7 blocks from the centre, dropping
        // one block per step from y -2 to -4; the second stair property is true from the second
        // step on.
        for (var d : Direction.Plane.HORIZONTAL) for (int step = 0; step < 3; step++) {
            for (int side = -1; side <= 1; side++) {
                BlockPos at = BlockPos.f_121853_.m_5484_(d, 5 + step).m_5484_(d.m_122427_(), side);
                BlockState stair = Blocks.f_50637_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, d.m_122424_())
                        .m_61124_(StairBlock.f_56844_, step >= 1);
                set(at.m_123341_(), -2 - step, at.m_123343_(), stair);
            }
        }
        // The corner columns differ in shaft count and capping; the capped one at (-3, -3) with
        // two shafts puts its capital module at y 6, under the carved row at y 8.
        column(-3, -3, 2, true); column(3, -3, 0, false);
        column(-3, 3, 1, false); column(3, 3, 3, true);
        for (int x = -3; x <= -1; x++) put(x, 8, -3, carved);
        // Two posts at x = ±2 in the z = 0 row, four high with different end blocks, carry a
        // five-block lintel at y 4 with a distinct centre block.
        for (int x : new int[]{-2, 2}) for (int y = 0; y < 4; y++)
            put(x, y, 0, y == 0 || y == 3 ? Blocks.f_50282_
                    : Blocks.f_152510_);
        for (int x = -2; x <= 2; x++) put(x, 4, 0, x == 0 ? Blocks.f_152577_ : carved);
        // Scattered temple ruins around the lake.
        for (int[] at : new int[][]{{34, 20}, {-32, -24}, {9, -40}, {-40, 8}, {29, -30}}) ruin(at[0], at[1]);
        // Ring of cypresses around the shore.
        for (int i = 0; i < 12; i++) {
            // Twelve trees at 30-degree steps, offset by 0.18 radians, on radius 45; their heights
            // cycle 6, 7, 8, 9.
            double angle = i * Math.PI / 6.0 + 0.18;
            int x = (int) Math.round(Math.cos(angle) * 45), z = (int) Math.round(Math.sin(angle) * 45);
            cypress(x, z, 6 + i % 4);
        }
        // Plants scattered along the shallows.
        for (int i = 0; i < 17; i++) {
            // Seventeen points step round by 2.399 radians each at radius 37 to 42 and are set at
            // -2; every fourth point also gets a block at -1.
            double angle = i * 2.399;
            int x = (int) (Math.cos(angle) * (37 + i % 6)), z = (int) (Math.sin(angle) * (37 + i % 6));
            put(x, -2, z, i % 3 == 0 ? Blocks.f_50079_
                    : Blocks.f_50334_);
            if (i % 4 == 0) put(x, -1, z, Blocks.f_50079_);
        }
    }

    /**
     * Stamps one column module as a 3 by 3 footprint kind.height tall, taking each cell's state
     * from the registry block's cell for that offset.
     */
    private void module(int x, int y, int z, ColumnModule kind) {
        OlympusColumnBlock block = OlympusColumnRegistry.block(kind);
        for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy < kind.height; dy++)
            for (int dz = -1; dz <= 1; dz++) set(x + dx, y + dy, z + dz, block.cell(dx, dy, dz));
    }

    /**
     * Stacks modules up from y 0, with the base given two rows; for shafts 2 and capped this gives
     * base 0, bottom 2, shafts 3 and 4, top 5 and capital 6, while uncapped columns stop after the
     * shafts.
     */
    private void column(int x, int z, int shafts, boolean capped) {
        int y = 0;
        module(x, y, z, ColumnModule.BASE); y += 2;
        module(x, y++, z, ColumnModule.BOTTOM);
        for (int i = 0; i < shafts; i++) module(x, y++, z, ColumnModule.SHAFT);
        if (capped) {
            module(x, y++, z, ColumnModule.TOP);
            module(x, y, z, ColumnModule.CAPITAL);
        }
    }

    /**
     * A nine by five floor, six blocks deep, with hash-chosen top tiles; four posts stand at x±3,
     * z±1.
     */
    private void ruin(int x, int z) {
        for (int dx = -4; dx <= 4; dx++) for (int dz = -2; dz <= 2; dz++)
            for (int y = -6; y <= -1; y++) put(x + dx, y, z + dz,
                    y == -1 ? (hash(x + dx, z + dz) < 30 ? Blocks.f_50223_
                            : OlympusBuildingBlocks.WHITE_MARBLE.get()) : Blocks.f_50222_);
        for (int i = 0; i < 4; i++) {
            int xx = x + (i % 2 == 0 ? -3 : 3), zz = z + (i / 2 == 0 ? -1 : 1);
            // The first post is always 6 tall and the others 2 to 7 by hash: with hash 10, post 1
            // is 2 + 13 mod 6 = 3; posts taller than 4 get a carved cap.
            int height = i == 0 ? 6 : 2 + (i * 3 + hash(x, z)) % 6;
            for (int y = 0; y < height; y++) put(xx, y, zz, y == 0 ? Blocks.f_50282_
                    : Blocks.f_50283_);
            if (height > 4) put(xx, height, zz, OlympusBuildingBlocks.CARVED_MARBLE.get());
        }
        // A carved lintel at y 6 starts over the first post, overwriting its cap, and runs two
        // blocks toward the ruin's centre.
        for (int dx = -3; dx <= -1; dx++) put(x + dx, 6, z - 1, OlympusBuildingBlocks.CARVED_MARBLE.get());
        set(x + 1, 0, z, Blocks.f_50283_.m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
        put(x + 2, 0, z, Blocks.f_50223_);
        put(x + 2, 1, z, Blocks.f_152543_);
    }

    /**
     * The trunk is height blocks tall. Leaves from y 2 to height + 2 fill the eight cells around
     * the trunk below its top and form a five-block plus at and above it. For height 6 that means
     * a trunk from 0 to 5, rings from 2 to 5 and plus shapes from 6 to 8.
     */
    private void cypress(int x, int z, int height) {
        for (int y = 0; y < height; y++) put(x, y, z, Blocks.f_50004_);
        for (int y = 2; y <= height + 2; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (Math.abs(dx) + Math.abs(dz) <= 1 || y < height) if (dx != 0 || dz != 0 || y >= height)
                set(x + dx, y, z + dz, Blocks.f_50051_.m_49966_()
                        .m_61124_(LeavesBlock.f_54419_, true));
    }
}
