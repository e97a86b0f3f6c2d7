// Stand-in for Forge's net.minecraftforge.event.entity.EntityMobGriefingEvent: asks whether an entity may grief (result overrides the mobGriefing rule).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) { super(entity); }
}
