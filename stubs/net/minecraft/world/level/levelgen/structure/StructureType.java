// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureType: the kind of a structure (its codec).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

@FunctionalInterface
public interface StructureType<S extends Structure> {
    Codec<S> m_214085_();
}
