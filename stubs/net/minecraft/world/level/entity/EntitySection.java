// Stand-in for Minecraft's net.minecraft.world.level.entity.EntitySection: the entities stored in one 16^3 section, with its visibility.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class EntitySection<T extends EntityAccess> {
    private final List<T> storage = new ArrayList<>();
    private Visibility chunkStatus;

    /**
     * The class argument is ignored; Minecraft uses it to store entities so they can be fetched by
     * type.
     */
    public EntitySection(Class<T> type, Visibility status) { this.chunkStatus = status; }

    public void m_188346_(T entity) { storage.add(entity); }
    public boolean remove(T entity) { return storage.remove(entity); }
    public Stream<T> m_156845_() { return new ArrayList<>(storage).stream(); }
    public boolean m_156833_() { return storage.isEmpty(); }
    public Visibility m_156848_() { return chunkStatus; }
}
