// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: read access to a level: blocks, height, biomes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    /** getHeight: the first y above the highest block of the heightmap type in the column. */
    int m_6924_(Heightmap.Types type, int x, int z);
    net.minecraft.core.RegistryAccess m_9598_();
    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_()); }
}
