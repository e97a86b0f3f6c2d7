// Stand-in for Minecraft's net.minecraft.world.entity.NeutralMob: mob that angers at a remembered target for a while.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    int m_6784_();
    void m_7870_(int ticks);
    UUID m_6120_();
    void m_6925_(UUID target);

    default boolean m_21674_(LivingEntity entity) {
        return entity.m_20148_().equals(this.m_6120_()) && this.m_6784_() > 0;
    }

    default void m_21662_() {
        this.m_7870_(0);
        this.m_6925_(null);
    }
}
