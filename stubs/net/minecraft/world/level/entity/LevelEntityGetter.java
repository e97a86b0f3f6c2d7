// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetter: lookup of a level's entities by id, UUID, or all.
package net.minecraft.world.level.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface LevelEntityGetter<T extends EntityAccess> {
    @Nullable T m_142597_(int id);
    @Nullable T m_142694_(UUID id);
    Iterable<T> m_142273_();
}
