// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType: the kind of a structure processor (its codec).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;

@FunctionalInterface
public interface StructureProcessorType<P extends StructureProcessor> {
    Codec<P> m_74640_();
}
