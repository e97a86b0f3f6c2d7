// Stand-in for Forge's net.minecraftforge.event.entity.EntityTeleportEvent: an entity is about to teleport to a target (cancelable).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityTeleportEvent extends EntityEvent {
    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
    }
}
