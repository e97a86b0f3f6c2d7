/*
 * Supplies a single stateless surface rule whose codec encodes no data. Each rule built by apply
 * caches the column's top height and its slope, the larger height difference across 16 blocks
 * along x or z divided by 16. It then picks a block for each y from the depth below top, the slope
 * and the same tilted bed plane that Profile.density uses, and the first matching test wins.
 */
package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraftforge.registries.ForgeRegistries;

public final class MountainSurface extends SurfaceRules implements SurfaceRules.RuleSource {
    public static final MountainSurface INSTANCE = new MountainSurface();
    public static final KeyDispatchDataCodec<MountainSurface> CODEC =
            KeyDispatchDataCodec.m_216236_(Codec.unit(INSTANCE));

    private static final double[][] CAPS = {
        {-570, -460, 170, 145, 174}, {500, -450, 170, 155, 164},
        {-480, 400, 195, 155, 152}, {440, 440, 195, 170, 160}
    };

    @Override
    public KeyDispatchDataCodec<? extends RuleSource> m_213795_() { return CODEC; }

    @Override
    public SurfaceRule apply(Context context) {
        return new SurfaceRule() {
            // Integer.MIN_VALUE forces the first call to compute its column even though lastZ
            // starts at 0.
            int lastX = Integer.MIN_VALUE;
            int lastZ;
            double top;
            double slope;
            boolean cap;
            final BlockState limestone = ForgeRegistries.BLOCKS.getValue(
                    new ResourceLocation("belnerix", "oracle_weathered_marble")).m_49966_();

            @Override
            public BlockState m_183550_(int x, int y, int z) {
                // Column values are cached until x or z changes.
                if (x != lastX || z != lastZ) {
                    lastX = x;
                    lastZ = z;
                    top = MountainShape.top(x, z, 0);
                    // Central differences taken 8 blocks to either side: tops of 330 and 314 along
                    // x give a slope of 1.0.
                    slope = Math.max(
                            Math.abs(MountainShape.top(x + 8, z, 0) - MountainShape.top(x - 8, z, 0)),
                            Math.abs(MountainShape.top(x, z + 8, 0) - MountainShape.top(x, z - 8, 0))) / 16;
                    cap = capRegion(x, z, top);
                }
                double bed = y + 0.065 * x - 0.035 * z;
                // Checks run in order: gentle ground within 5 of the top first, then the bed
                // bands, then steepness or depth.
                if (top - y < 5 && slope < 0.55) return limestone;
                if (bed < 78) return Blocks.f_50334_.m_49966_();
                if (bed < 96) return Blocks.f_152496_.m_49966_();
                if (bed > 148 && bed < 163) return Blocks.f_152496_.m_49966_();
                return slope > 1.1 || top - y > 65 ? Blocks.f_50334_.m_49966_() : Blocks.f_50069_.m_49966_();
            }
        };
    }

    private static boolean capRegion(double x, double z, double top) {
        // Besides the CAPS entries, any column topping out at 315 or more inside x -190..190, z
        // -410..70 counts.
        if (top >= 315 && Math.abs(x) < 190 && z > -410 && z < 70) return true;
        for (double[] a : CAPS) {
            // CAPS rows hold a centre x and z, half-extents along x and z, and a target height.
            double dx = Math.abs(x - a[0]) / a[2];
            double dz = Math.abs(z - a[1]) / a[3];
            // The box test passes, but corners where dx + dz reaches 1.65 are cut, so dx 0.9 with
            // dz 0.8 fails. Top must also lie within 12 of the target.
            if (Math.max(dx, dz) < 1 && dx + dz < 1.65 && Math.abs(top - a[4]) < 12) return true;
        }
        return false;
    }

    private MountainSurface() {}
}
