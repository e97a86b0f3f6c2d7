/*
 * Exposes two fields of EndDragonFight to outside code: the dragonKilled flag and the
 * portalLocation BlockPos.
 */
package dev.belnerix.combat.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EndDragonFight.class)
public interface GatewayDragonAccess {
    @Accessor("dragonKilled")
    boolean gateway$dragonKilled();

    @Accessor("portalLocation")
    BlockPos gateway$portalLocation();
}
