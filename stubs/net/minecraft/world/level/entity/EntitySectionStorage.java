// Stand-in for Minecraft's net.minecraft.world.level.entity.EntitySectionStorage: entity sections keyed by packed section position.
package net.minecraft.world.level.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nullable;

public class EntitySectionStorage<T extends EntityAccess> {
    private final Class<T> type;
    private final Map<Long, EntitySection<T>> sections = new HashMap<>();
    /**
     * Each new section starts ticking here; Minecraft takes each section's starting visibility
     * from its chunk.
     */
    private Visibility initialStatus = Visibility.TICKING;

    public EntitySectionStorage(Class<T> type) { this.type = type; }

    @Nullable public EntitySection<T> m_156895_(long key) { return sections.get(key); }
    public EntitySection<T> m_156893_(long key) { return sections.computeIfAbsent(key, k -> new EntitySection<>(type, initialStatus)); }
    public void m_156897_(long key) { EntitySection<T> s = sections.get(key); if (s != null && s.m_156833_()) sections.remove(key); }
}
