// Stand-in for Goety's com.Polarice3.Goety.common.entities.boss.Apostle (mixin target): a boss whose health writes are capped.
package com.Polarice3.Goety.common.entities.boss;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Apostle extends PathfinderMob {
    public Apostle(EntityType<? extends Apostle> type, Level level) { super(type, level); }

    /** The Apostle never takes more than a fifth of its max health from one health write. */
    @Override
    public void m_21153_(float health) {
        float floor = this.m_21223_() - this.m_21233_() * 0.2F;
        if (health < floor) health = floor;
        super.m_21153_(health);
    }
}
