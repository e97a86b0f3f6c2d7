package dev.belnerix.protection;

import net.minecraft.world.level.entity.EntityInLevelCallback;

/** Access to an entity's level callback and removal state. */
public interface GuardEntityAccess {
    /**
     * Entities expose their level callback and reset their removal and added state through this.
     */
    EntityInLevelCallback oe$callback();

    void oe$callback(EntityInLevelCallback callback);

    void oe$clearRemoval();

    void oe$added(boolean added);
}
