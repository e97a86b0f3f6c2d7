// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: keys of the vanilla biomes the mod names.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Biomes {
    public static final ResourceKey<Biome> f_48202_ = key("plains");
    public static final ResourceKey<Biome> f_48176_ = key("the_void");
    private static ResourceKey<Biome> key(String name) { return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name)); }
}
