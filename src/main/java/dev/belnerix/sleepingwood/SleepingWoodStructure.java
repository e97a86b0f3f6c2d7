/*
 * Chooses where the Sleeping Wood site may generate naturally and emits its four pieces. A
 * candidate chunk must be in the overworld and pass the biome test, and all four templates must be
 * loadable. The terrain must be flat enough, judged from the median of 25 sampled surface heights,
 * with room for the site above it. The site origin sits at the chunk's centre column on that
 * median floor, with a random rotation.
 */
package dev.belnerix.sleepingwood;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class SleepingWoodStructure extends Structure {
    public static final Codec<SleepingWoodStructure> CODEC = m_226607_(SleepingWoodStructure::new);

    public SleepingWoodStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        if (!HebeWorldgen.isOverworld(context.f_226624_()))
            return Optional.empty();
        int x = context.f_226628_().m_151390_(), z = context.f_226628_().m_151393_();
        // sample a 5x5 grid of surface heights and take the median as the floor
        int[] floors = new int[25], i = {0};
        // Samples span 44 blocks on each axis, 11 apart, and each height is lowered by 1 so it
        // refers to the top block rather than the space above it.
        for (int dx : new int[]{-22, -11, 0, 11, 22})
            for (int dz : new int[]{-22, -11, 0, 11, 22})
                floors[i[0]++] = context.f_226622_().m_214096_(x + dx, z + dz,
                        Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_()) - 1;
        Arrays.sort(floors);
        // The 13th of the 25 sorted values is the median.
        int floor = floors[12];
        // Rejects floors below sea level, ground dipping more than 7 below or rising more than 2
        // above the median, and sites without 31 blocks of headroom; for example, a median of 64
        // accepts samples from 57 to 66.
        if (floor < context.f_226622_().m_6337_() || floors[0] < floor - 7 || floors[24] > floor + 2 || floor + 31 >= context.f_226629_().m_151558_())
            return Optional.empty();
        // Biome coordinates are block coordinates shifted right by 2.
        if (!context.f_226630_().test(context.f_226623_().m_203407_(x >> 2, floor >> 2, z >> 2,
                context.f_226624_().m_224579_())))
            return Optional.empty();
        for (var module : SleepingWoodPiece.MODULES)
            if (context.f_226625_().m_230407_(module.id()).isEmpty())
                return Optional.empty();
        var origin = new BlockPos(x, floor, z);
        var rotation = Rotation.m_221990_(context.f_226626_());
        return Optional.of(new GenerationStub(origin, builder -> {
            for (int part = 0; part < SleepingWoodPiece.MODULES.size(); part++)
                builder.m_142679_(new SleepingWoodPiece(context.f_226625_(), origin, rotation, part));
        }));
    }

    @Override
    public StructureType<?> m_213658_() {
        return SleepingWoodWorldgen.TYPE;
    }
}
