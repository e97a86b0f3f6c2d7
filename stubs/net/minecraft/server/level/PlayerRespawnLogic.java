// Stand-in for Minecraft's net.minecraft.server.level.PlayerRespawnLogic: finds a safe respawn position in a column.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlayerRespawnLogic {
    /** Topmost position above a motion-blocking block in column (x, z), or null if the column has none. */
    @Nullable
    protected static BlockPos getOverworldRespawnPos(ServerLevel level, int x, int z) {
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        if (top <= level.m_141937_()) return null;
        BlockPos pos = new BlockPos(x, top, z);
        return level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_() ? pos : null;
    }
}
