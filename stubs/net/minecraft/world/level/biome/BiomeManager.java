// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: biome lookup by block position over a quart-resolution biome source.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource source, long zoomSeed) { this.noiseBiomeSource = source; this.biomeZoomSeed = zoomSeed; }

    /** obfuscateSeed: hashes the world seed for biome zoom. */
    public static long m_47877_(long seed) { return com.google.common.hash.Hashing.sha256().hashLong(seed).asLong(); }

    /** getBiome: the biome of the quart cell holding the position (no fuzzy zoom here). */
    public Holder<Biome> m_204214_(BlockPos pos) { return noiseBiomeSource.m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2); }

    @FunctionalInterface
    public interface NoiseBiomeSource { Holder<Biome> m_203495_(int x, int y, int z); }
}
