/*
 * Supplies a single surface rule that picks a block for each position from the landform surface
 * height, a recess value and a tilted bedding coordinate. The rule caches per-column values, so
 * repeated calls in one column skip recomputing them. The checks then run in a fixed priority
 * order in which the first match wins.
 */
package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraftforge.registries.ForgeRegistries;

/** Surface materials for the generated upper Olympus landform. */
public final class CrownSurface extends SurfaceRules implements SurfaceRules.RuleSource {
    public static final CrownSurface INSTANCE = new CrownSurface();
    public static final KeyDispatchDataCodec<CrownSurface> CODEC =
        KeyDispatchDataCodec.m_216236_(Codec.unit(INSTANCE));

    private CrownSurface() {}

    @Override
    public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> m_213795_() { return CODEC; }

    @Override
    public SurfaceRules.SurfaceRule apply(SurfaceRules.Context context) {
        return new SurfaceRules.SurfaceRule() {
            // lastX starts at Integer.MIN_VALUE so the first call always misses the cache; x alone
            // forces that miss, so lastZ needs no sentinel.
            int lastX = Integer.MIN_VALUE, lastZ;
            double top, recess;
            boolean summit;
            // Both named states are looked up once per rule instance, not per block.
            final BlockState ivory = ForgeRegistries.BLOCKS.getValue(
                new ResourceLocation("belnerix", "oracle_weathered_marble")).m_49966_();
            final BlockState light = ForgeRegistries.BLOCKS.getValue(
                new ResourceLocation("belnerix", "underworld_ash_marble")).m_49966_();

            @Override
            public BlockState m_183550_(int x, int y, int z) {
                if (x != lastX || z != lastZ) {
                    lastX = x; lastZ = z;
                    top = CrownShape.top(x, z, 0.0);
                    recess = CrownRockwork.recess(x, z);
                    summit = Math.abs(x) < 120 && z > -370 && z < -65;
                }
                // bed tilts with x and z, so the bands below cut through the column at slanted
                // heights.
                double bed = y + x * 0.055 - z * 0.04;
                double depth = top - y;
                // The summit and high-bed caps come first, so shallow blocks there never take a
                // deeper band material.
                if (summit && y > 300 && depth < 24.0) return ivory;
                if (bed > 326.0 && depth < 14.0 && recess < 0.5) return ivory;
                if (recess > 0.72 && depth > 8.0 && y < 255) return Blocks.f_50334_.m_49966_();
                if (bed < 80.0) return Blocks.f_50334_.m_49966_();
                if (bed > 112.0 && bed < 124.0 && depth > 24.0) return Blocks.f_152496_.m_49966_();
                if (bed > 170.0 && bed < 179.0 && depth > 40.0) return Blocks.f_50334_.m_49966_();
                // Anything matching no earlier check falls back to the light state.
                return light;
            }
        };
    }
}
