// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityAccess: what the level's entity storage needs of an entity.
package net.minecraft.world.level.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public interface EntityAccess {
    int m_19879_();
    UUID m_20148_();
    BlockPos m_20183_();
    AABB m_20191_();
    boolean m_142389_();
    void m_141960_(EntityInLevelCallback callback);
}
