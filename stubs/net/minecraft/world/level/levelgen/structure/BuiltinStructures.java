// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BuiltinStructures: keys of the vanilla structures the mod names.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface BuiltinStructures {
    ResourceKey<Structure> f_226492_ = ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("ancient_city"));
}
