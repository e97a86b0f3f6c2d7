// Stand-in for the game's noise terrain in the overworld: flat ground around spawn, and far to the west (x <= -4096)
// a plain strip running north-south: a shallow sea, a coastal lowland, a slope rising a block every four, a plateau,
// and one cave layer under all of it, so that sites which want a coast, slopes or caves exist somewhere.
package host;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

final class Terrain extends NoiseBasedChunkGenerator {
    /** Where the strip begins (distance west of x 0), and its bands: sea, lowland, slope; beyond the slope the plateau. */
    static final int WILD = 4096, LOWLAND = WILD + 256, SLOPE = LOWLAND + 128, PLATEAU = SLOPE + 400;
    /** The cave layer: air from CAVE_FLOOR to CAVE_FLOOR + 2 under the whole strip. */
    static final int CAVE_FLOOR = -7;

    Terrain(Holder<Biome> land, Holder<Biome> ocean, Holder<NoiseGeneratorSettings> settings) {
        super(new BiomeSource() {
            @Override public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
                int west = -(x << 2);
                return west >= WILD && west < LOWLAND ? ocean : land;
            }
        }, settings);
    }

    @Override protected int ground(int x, int z) {
        int west = -x;
        if (west < WILD) return m_6337_();
        if (west < LOWLAND) return m_6337_() - 10;
        if (west < SLOPE) return m_6337_() + 2;
        return m_6337_() + 2 + (Math.min(west, PLATEAU) - SLOPE) / 4;
    }

    @Override protected boolean cave(int x, int y, int z) {
        return -x >= WILD && y >= CAVE_FLOOR && y <= CAVE_FLOOR + 2;
    }
}
