// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityLookup: index of visible entities by id and UUID.
package net.minecraft.world.level.entity;

import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;

public class EntityLookup<T extends EntityAccess> implements LevelEntityGetter<T> {
    private final Map<Integer, T> byId = new LinkedHashMap<>();
    private final Map<UUID, T> byUuid = new HashMap<>();

    /**
     * A duplicate UUID replaces the old entry here; Minecraft's lookup logs a warning and keeps
     * the first entity.
     */
    public void m_156814_(T entity) {
        byId.put(entity.m_19879_(), entity);
        byUuid.put(entity.m_20148_(), entity);
    }
    public void remove(T entity) {
        byId.remove(entity.m_19879_(), entity);
        byUuid.remove(entity.m_20148_(), entity);
    }
    @Nullable public T m_156812_(int id) { return byId.get(id); }
    @Nullable public T m_156819_(UUID id) { return byUuid.get(id); }
    public Iterable<T> m_156811_() { return new ArrayList<>(byId.values()); }
    @Override @Nullable public T m_142597_(int id) { return m_156812_(id); }
    @Override @Nullable public T m_142694_(UUID id) { return m_156819_(id); }
    @Override public Iterable<T> m_142273_() { return m_156811_(); }
}
