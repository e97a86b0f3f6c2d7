// Stand-in for Yuyu core's com.yuyu.core.utils.EntityControllerDetacher (mixin target): detaches riders/vehicles.
package com.yuyu.core.utils;

import net.minecraft.world.entity.Entity;

public final class EntityControllerDetacher {
    private EntityControllerDetacher() {}

    /** Detaches the entity from its vehicle and from its passengers. */
    public static void detach(Entity target) {
        target.m_8127_();
        target.m_20153_();
    }
}
