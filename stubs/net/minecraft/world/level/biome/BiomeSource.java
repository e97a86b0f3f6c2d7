// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: where biomes are, by quart position.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    public abstract Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
