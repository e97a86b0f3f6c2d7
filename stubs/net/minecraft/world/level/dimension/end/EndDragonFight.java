// Stand-in for Minecraft's net.minecraft.world.level.dimension.end.EndDragonFight: the End dragon fight state; a dragon's death wins it and opens the exit portal.
package net.minecraft.world.level.dimension.end;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public class EndDragonFight {
    private final ServerLevel level;
    private boolean dragonKilled;
    @Nullable private BlockPos portalLocation;

    public EndDragonFight(ServerLevel level) {
        this.level = level;
    }

    /** setDragonKilled: the fight is won and the exit portal opens on the island's top at its centre. */
    public void m_64085_(EnderDragon dragon) {
        if (portalLocation == null) portalLocation = new BlockPos(0, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        // the portal in its plainest form: a bedrock column four high with end portal blocks around its foot
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            if (x != 0 || z != 0) level.m_7731_(portalLocation.m_7918_(x, 0, z), Blocks.f_50257_.m_49966_(), 3);
        for (int y = 0; y < 4; y++) level.m_7731_(portalLocation.m_6630_(y), Blocks.f_50752_.m_49966_(), 3);
        dragonKilled = true;
    }
}
