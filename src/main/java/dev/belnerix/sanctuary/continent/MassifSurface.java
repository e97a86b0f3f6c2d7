package dev.belnerix.sanctuary.continent;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraftforge.registries.ForgeRegistries;

public final class MassifSurface extends SurfaceRules implements SurfaceRules.RuleSource {
    public static final MassifSurface INSTANCE = new MassifSurface();
    public static final KeyDispatchDataCodec<MassifSurface> CODEC =
        KeyDispatchDataCodec.m_216236_(Codec.unit(MassifSurface.INSTANCE));

    @Override public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> m_213795_() { return CODEC; }

    @Override public SurfaceRules.SurfaceRule apply(Context ignored) {
        return new SurfaceRules.SurfaceRule() {
            // Column values are recomputed only when x or z change. MIN_VALUE forces the first
            // call to compute.
            int lastX = Integer.MIN_VALUE, lastZ; double top, recess, bedOffset, vein; boolean summit, grass;
            double soil, weather;
            final BlockState ivory = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "oracle_weathered_marble")).m_49966_();
            final BlockState gray = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "underworld_ash_marble")).m_49966_();
            @Override public BlockState m_183550_(int x, int y, int z) {
                if (x != lastX || z != lastZ) {
                    lastX = x; lastZ = z; top = MassifShape.top(x,z,0); recess = MassifLandforms.recess(x,z) / 70.0;
                    // On integer columns this matches the flattened pad in MassifShape.top
                    // exactly.
                    summit = Math.abs(x)<91 && z>-347 && z<-99;
                    // Steepest central difference over 6 blocks, in height per block.
                    double slope=Math.max(Math.abs(MassifShape.top(x+3,z,0)-MassifShape.top(x-3,z,0)),Math.abs(MassifShape.top(x,z+3,0)-MassifShape.top(x,z-3,0)))/6.0;
                    // A second, finer noise field for small surface variation.
                    weather = MassifLandforms.noise(x / 13.0 + 4.0, z / 13.0 - 9.0);
                    // Soil blends broad noise, fine noise, gentleness of slope and a penalty for altitude; grass needs
                    // enough soil, moderate height and slope, and distance from the approach path.
                    soil=MassifLandforms.noise(x/83.0,z/83.0)*0.55+weather*0.16+(1-MassifShape.smooth(0.25,1.05,slope))*0.65-MassifShape.smooth(205,300,top)*0.45; grass=!summit&&top>113&&top<285&&slope<1.05&&soil>0.38&&MassifShape.path(x,z).distance()>27;
                    bedOffset = 26.0 * MassifLandforms.noise(x / 170.0, z / 170.0) + 0.06 * x - 0.035 * z;
                    // Stratum value from three scales, so neighbouring columns stay related.
                    vein = .55 * Math.sin((x + .31 * z) / 71.0 + 1.6 * Math.sin(z / 93.0))
                        + .30 * Math.sin((z - .42 * x) / 47.0)
                        + .15 * MassifLandforms.noise((x + z) / 65.0, (z - x) / 65.0);
                }
                // depth is positive below the surface. bed tilts and warps y, so strata dip across
                // the map.
                double depth = top - y; double bed = y + bedOffset;
                // Only the summit area near the surface uses the bright temple marble.
                if (summit && y > 300 && depth < 24) return ivory;
                // The block nearest the surface switches between two kinds at soil 0.47.
                if (grass&&depth>=-2&&depth<1.2) return (soil<.47?Blocks.f_50546_:Blocks.f_50440_).m_49966_();
                if (grass&&depth>=1.2&&depth<3.8) return Blocks.f_50493_.m_49966_();
                // The lowest beds are uniform.
                if (bed < 26) return Blocks.f_50334_.m_49966_();
                // Deep recesses and a thin vein band use the same stone as the lowest beds.
                if ((recess > .62 && depth > 10) || (bed>54&&bed<63&&vein<-.25)) return Blocks.f_50334_.m_49966_();
                // Materials follow folded striation bands rather than being picked per block.
                double fold=bed+8*vein+2.5*weather;
                // Two sine periods, 18 and 7, give an uneven stripe in about -1.3..1.3.
                double stripe=Math.sin(fold/18)+.3*Math.sin(fold/7);
                // Above bed 105 the darkest stripes stay gray, mid stripes or low vein turn ivory,
                // and the rest use a third stone.
                if (bed>105&&vein+weather*.18>-.38) return stripe<-.78?gray:stripe<-.48||vein<-.12?ivory:Blocks.f_152497_.m_49966_();
                if (stripe > .75 && bed > 80) return ivory;
                return gray;
            }
        };
    }

    private MassifSurface() {}
}
