/*
 * Supplies a stateless surface rule whose codec is a unit codec, so it serializes with no fields.
 * Each rule it creates caches per-column values (the top height from AlpineShape, a scaled recess
 * and a summit flag) and recomputes them only when x or z changes. It then picks a block from a
 * fixed order of tests on depth below the top and on a tilted bed value, and the first test that
 * matches wins.
 */
package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraftforge.registries.ForgeRegistries;

public final class AlpineSurface extends SurfaceRules implements SurfaceRules.RuleSource {
    public static final AlpineSurface INSTANCE = new AlpineSurface();
    public static final KeyDispatchDataCodec<AlpineSurface> CODEC = KeyDispatchDataCodec.m_216236_(Codec.unit(INSTANCE));

    @Override public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> m_213795_() { return CODEC; }

    @Override
    public SurfaceRules.SurfaceRule apply(SurfaceRules.Context context) {
        return new SurfaceRules.SurfaceRule() {
            // Starting lastX at Integer.MIN_VALUE forces the first call to fill the cache.
            int lastX = Integer.MIN_VALUE, lastZ;
            double top, recess;
            boolean summit;
            final BlockState ivory = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "oracle_weathered_marble")).m_49966_();
            final BlockState light = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "underworld_ash_marble")).m_49966_();
            @Override
            public BlockState m_183550_(int x, int y, int z) {
                if (x != lastX || z != lastZ) {
                    lastX = x; lastZ = z;
                    top = AlpineShape.top(x, z, 0);
                    recess = AlpineLandforms.recess(x, z) / 70.0;
                    // The summit box is one block wider than the temple rectangle that
                    // AlpineShape.top flattens.
                    summit = Math.abs(x) < 91 && z > -347 && z < -99;
                }
                // Strata follow a tilted bedding plane.
                double bed = y + x * 0.055 - z * 0.04, depth = top - y;
                if (summit && y > 300 && depth < 24) return ivory;
                // Deep recesses below y 255 take the base stone.
                if (recess > 0.72 && depth > 8 && y < 255) return Blocks.f_50334_.m_49966_();
                // Tests run in order, so the summit and recess cases override the bedding bands.
                // Example: x 0, z 0, y 100 gives a bed of 100, which falls in no band and returns
                // light.
                if (bed < 80) return Blocks.f_50334_.m_49966_();
                if (bed > 112 && bed < 137 && depth > 14) return Blocks.f_152496_.m_49966_();
                if (bed > 170 && bed < 179 && depth > 40) return Blocks.f_50334_.m_49966_();
                return light;
            }
        };
    }
    private AlpineSurface() {}
}
