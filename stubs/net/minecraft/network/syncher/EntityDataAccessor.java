// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: id + serializer of one synced entity field.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;
    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) { this.id = id; this.serializer = serializer; }
    /** getId */ public int m_135015_() { return id; }
    /** getSerializer */ public EntityDataSerializer<T> m_135016_() { return serializer; }
    @Override public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }
    @Override public int hashCode() { return id; }
    @Override public String toString() { return "<entity data: " + id + ">"; }
}
