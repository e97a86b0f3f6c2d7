// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor: a level accessor backed by a server level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_();
    /** addFreshEntityWithPassengers */
    default void m_47205_(Entity entity) {
        m_6018_().m_7967_(entity);
        for (Entity rider : entity.m_20197_()) m_47205_(rider);
    }
}
