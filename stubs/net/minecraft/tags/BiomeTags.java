// Stand-in for Minecraft's net.minecraft.tags.BiomeTags: biome tag keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Declares only two of vanilla's biome tag keys.
 */
public final class BiomeTags {
    /** is_ocean */ public static final TagKey<Biome> f_207603_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_ocean"));
    /** is_forest */ public static final TagKey<Biome> f_207611_ = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_forest"));
}
