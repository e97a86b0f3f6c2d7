/*
 * Picks surface blocks from the LandformShape top height, a local slope and tilted strata bands.
 * The rule returned by apply caches per-column values, then tests in order: the
 * oracle_weathered_marble cap near the top of flat cap regions, then the bed bands, then steep or
 * deep spots, then a default.
 */
package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraftforge.registries.ForgeRegistries;

public final class LandformSurface extends SurfaceRules implements SurfaceRules.RuleSource {
    /**
     * Rows are (x, z, half-width in x, half-width in z, height); the centres and heights repeat
     * plateau vertices of the mesh.
     */
    private static final double[][] CAPS = {
            {-570, -460, 170, 145, 252}, {500, -450, 170, 155, 248},
            {-480, 400, 195, 155, 224}, {440, 440, 195, 170, 222}
    };
    public static final LandformSurface INSTANCE = new LandformSurface();
    public static final KeyDispatchDataCodec<LandformSurface> CODEC =
            KeyDispatchDataCodec.m_216236_(Codec.unit(INSTANCE));

    private LandformSurface() {}

    public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> m_213795_() {
        return CODEC;
    }

    @Override
    public SurfaceRules.SurfaceRule apply(SurfaceRules.Context context) {
        return new SurfaceRules.SurfaceRule() {
            // Per-column cache: top height, slope and cap flag only change with x/z
            int lastX = Integer.MIN_VALUE;
            int lastZ;
            double top;
            double slope;
            boolean cap;
            final BlockState limestone = ForgeRegistries.BLOCKS
                    .getValue(new ResourceLocation("belnerix", "oracle_weathered_marble"))
                    .m_49966_();

            public BlockState m_183550_(int x, int y, int z) {
                if (x != lastX || z != lastZ) {
                    lastX = x;
                    lastZ = z;
                    top = LandformShape.top(x, z, 0);
                    // Takes the larger central difference over 16 blocks on either axis, as rise
                    // per block: a 10-block difference gives 0.625, too steep for a cap and above
                    // 0.38.
                    slope = Math.max(
                            Math.abs(LandformShape.top(x + 8, z, 0) - LandformShape.top(x - 8, z, 0)),
                            Math.abs(LandformShape.top(x, z + 8, 0) - LandformShape.top(x, z - 8, 0))) / 16.0;
                    cap = capRegion(x, z, top);
                }
                // This is the same tilted plane bed that Profile.density uses.
                double bed = y + 0.065 * x - 0.035 * z;
                if (top - y < 5 && cap && slope < 0.48) return limestone;
                if (bed < 78) return Blocks.f_50334_.m_49966_();
                if (bed < 96) return Blocks.f_152496_.m_49966_();
                if (bed > 148 && bed < 163) return Blocks.f_152496_.m_49966_();
                if (slope > 0.38 || top - y > 48) return Blocks.f_50334_.m_49966_();
                return Blocks.f_50069_.m_49966_();
            }
        };
    }

    private static boolean capRegion(double x, double z, double top) {
        if (top >= 315 && Math.abs(x) < 190 && z > -410 && z < 70) return true;
        for (double[] a : CAPS) {
            double dx = Math.abs(x - a[0]) / a[2];
            double dz = Math.abs(z - a[1]) / a[3];
            // A point must lie inside a box of the half-widths, with corners cut by dx + dz <
            // 1.65, and top must be within 12 of the cap height.
            if (Math.max(dx, dz) < 1 && dx + dz < 1.65 && Math.abs(top - a[4]) < 12) return true;
        }
        return false;
    }
}
