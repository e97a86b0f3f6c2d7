// Stand-in for Forge's net.minecraftforge.common.util.ITeleporter: decides where and how an entity lands when changing dimension.
package net.minecraftforge.common.util;

import java.util.function.Function;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;

public interface ITeleporter {
    /** Moves the entity into the destination; repositionEntity(true) lets the game place it. */
    default Entity placeEntity(Entity entity, ServerLevel currentLevel, ServerLevel destLevel, float yaw, Function<Boolean, Entity> repositionEntity) {
        return repositionEntity.apply(true);
    }

    /** Whether the portal travel sound plays for a player arriving (true by default). */
    default boolean playTeleportSound(ServerPlayer player, ServerLevel sourceLevel, ServerLevel destLevel) { return true; }

    /** Where the entity arrives (default: where it stands, no motion). */
    default PortalInfo getPortalInfo(Entity entity, ServerLevel destLevel, Function<ServerLevel, PortalInfo> defaultPortalInfo) {
        return new PortalInfo(entity.m_20182_(), Vec3.f_82478_, entity.m_146908_(), entity.m_146909_());
    }
}
