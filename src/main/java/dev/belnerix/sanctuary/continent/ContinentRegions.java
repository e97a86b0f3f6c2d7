/*
 * Keeps three fixed tables of four named reserves, each with a center position, a width and a
 * depth, and picks the table that fits a chunk generator's continent variant. The later tables
 * reuse the ids of RESERVES by index, so every table lists the same four reserves in the same
 * order.
 */
package dev.belnerix.sanctuary.continent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class ContinentRegions {
    public record Reserve(ResourceLocation id, BlockPos center, int width, int depth) {
    }

    public static final List<Reserve> RESERVES = List.of(
            new Reserve(new ResourceLocation("belnerix", "sanctuary_northwest"), new BlockPos(-570, 252, -460), 260, 220),
            new Reserve(new ResourceLocation("belnerix", "sanctuary_northeast"), new BlockPos(500, 248, -450), 260, 240),
            new Reserve(new ResourceLocation("belnerix", "sanctuary_southwest"), new BlockPos(-480, 224, 400), 300, 240),
            new Reserve(new ResourceLocation("belnerix", "sanctuary_southeast"), new BlockPos(440, 222, 440), 300, 260)
    );

    /**
     * Same x and z centers and sizes as RESERVES with lower heights; MASSIF_RESERVES moves the
     * centers as well and shrinks the sizes.
     */
    public static final List<Reserve> MOUNTAIN_RESERVES = List.of(
            new Reserve(RESERVES.get(0).id(), new BlockPos(-570, 174, -460), 260, 220),
            new Reserve(RESERVES.get(1).id(), new BlockPos(500, 164, -450), 260, 240),
            new Reserve(RESERVES.get(2).id(), new BlockPos(-480, 152, 400), 300, 240),
            new Reserve(RESERVES.get(3).id(), new BlockPos(440, 160, 440), 300, 260)
    );

    public static final List<Reserve> MASSIF_RESERVES = List.of(
            new Reserve(RESERVES.get(0).id(), new BlockPos(-435, 168, -270), 150, 110),
            new Reserve(RESERVES.get(1).id(), new BlockPos(440, 156, 100), 145, 115),
            new Reserve(RESERVES.get(2).id(), new BlockPos(-390, 190, 490), 100, 90),
            new Reserve(RESERVES.get(3).id(), new BlockPos(385, 187, 475), 110, 90)
    );

    public static List<Reserve> forGenerator(ChunkGenerator generator) {
        // Checks run in a fixed order: massif first, then alpine, then mountain or crown. Anything
        // else, including non-noise generators and the v1 and v2 settings, gets RESERVES.
        return ContinentModule.massif(generator)
                ? MASSIF_RESERVES
                : ContinentModule.alpine(generator)
                ? MOUNTAIN_RESERVES.stream().map(reserve -> new Reserve(
                        reserve.id(),
                        new BlockPos(
                                reserve.center().m_123341_(),
                                (int) Math.ceil(AlpineShape.top(reserve.center().m_123341_(), reserve.center().m_123343_(), 0D)),
                                reserve.center().m_123343_()
                        ),
                        reserve.width(),
                        reserve.depth()
                )).toList()
                : ContinentModule.mountain(generator) || ContinentModule.crown(generator) ? MOUNTAIN_RESERVES : RESERVES;
    }

    private ContinentRegions() {}
}
