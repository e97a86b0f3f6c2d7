// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTickList: the entities a level ticks, safe to change while iterating.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.world.entity.Entity;

public class EntityTickList {
    private final Map<Integer, Entity> active = new LinkedHashMap<>();

    public void m_156908_(Entity entity) { active.put(entity.m_19879_(), entity); }
    public void m_156912_(Entity entity) { active.remove(entity.m_19879_(), entity); }
    public boolean m_156914_(Entity entity) { return active.get(entity.m_19879_()) == entity; }
    public void m_156910_(Consumer<Entity> action) {
        // Entities removed mid-walk are skipped and nested walks are allowed; Minecraft throws on
        // a nested walk.
        for (Entity e : new ArrayList<>(active.values())) if (m_156914_(e)) action.accept(e);
    }
    public int size() { return active.size(); }
}
