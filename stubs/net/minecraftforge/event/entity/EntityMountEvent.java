// Stand-in for Forge's net.minecraftforge.event.entity.EntityMountEvent: an entity mounts or dismounts another (cancelable).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityMountEvent extends EntityEvent {
    private final Entity mounting;
    private final Entity beingMounted;
    private final boolean isMounting;

    /**
     * The level argument is dropped, so there is no getLevel here, unlike Forge's event.
     */
    public EntityMountEvent(Entity mounting, Entity beingMounted, Level level, boolean isMounting) {
        super(mounting);
        this.mounting = mounting;
        this.beingMounted = beingMounted;
        this.isMounting = isMounting;
    }

    public Entity getEntityMounting() { return mounting; }

    public Entity getEntityBeingMounted() { return beingMounted; }

    public boolean isMounting() { return isMounting; }
}
