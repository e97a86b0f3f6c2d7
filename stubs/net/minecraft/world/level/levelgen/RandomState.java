// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: per-world generation state derived from the seed.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;
    private RandomState(long seed) { this.seed = seed; }
    public static RandomState m_255302_(long seed) { return new RandomState(seed); }
    private final Climate.Sampler sampler = (x, y, z) -> new long[] {x, y, z};
    /** sampler: the climate sampler biome sources query. */
    public Climate.Sampler m_224579_() { return sampler; }
}
