// Stand-in for Yuyu core's com.yuyu.core.utils.StoredHealthHollow (mixin target): empties an entity's health.
package com.yuyu.core.utils;

import net.minecraft.world.entity.LivingEntity;

public final class StoredHealthHollow {
    private StoredHealthHollow() {}

    /** Empties the stored health; true if there was any. */
    public static boolean hollow(LivingEntity target) {
        if (target.m_21223_() <= 0.0F) return false;
        target.m_21153_(0.0F);
        return true;
    }
}
