// Stand-in for Yuyu core's com.yuyu.core.utils.AbsoluteDamage (mixin target): damage that bypasses everything.
package com.yuyu.core.utils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class AbsoluteDamage {
    private AbsoluteDamage() {}

    /** Takes the amount straight off health, ignoring armour and events; returns the health removed. */
    public static float deal(LivingEntity target, float amount, DamageSource source) {
        float before = target.m_21223_();
        target.m_21153_(Math.max(0.0F, before - amount));
        if (target.m_21223_() <= 0.0F) target.m_6667_(source);
        return before - target.m_21223_();
    }
}
