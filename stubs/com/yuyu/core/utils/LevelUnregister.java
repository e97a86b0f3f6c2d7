// Stand-in for Yuyu core's com.yuyu.core.utils.LevelUnregister (mixin target): removes entities from their level.
package com.yuyu.core.utils;

import net.minecraft.world.entity.Entity;

public final class LevelUnregister {
    private LevelUnregister() {}

    /** Removes the entity from its level; false if it was already removed. */
    public static boolean unregister(Entity target) {
        if (target.m_213877_()) return false;
        target.m_142687_(Entity.RemovalReason.DISCARDED);
        return true;
    }
}
