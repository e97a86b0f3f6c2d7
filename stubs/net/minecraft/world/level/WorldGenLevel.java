// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: a level accessor used by world generation.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_();
}
