// Stand-in for Minecraft's net.minecraft.world.level.dimension.end.EndDragonFight: the End dragon fight state.
package net.minecraft.world.level.dimension.end;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EndDragonFight {
    private boolean dragonKilled;
    @Nullable private BlockPos portalLocation;
}
