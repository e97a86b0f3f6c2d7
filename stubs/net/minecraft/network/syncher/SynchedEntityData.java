// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's synced fields, change callbacks and value snapshots.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();
    private final Entity f_135344_;
    private final Map<Integer, DataItem<?>> itemsById = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.f_135344_ = entity; }

    /** defineId: ids continue after the highest id of the superclasses. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ENTITY_ID_POOL.containsKey(clazz)) id = ENTITY_ID_POOL.get(clazz) + 1;
        else {
            int last = 0; Class<?> c = clazz;
            while (c != Entity.class && c != null) { c = c.getSuperclass(); if (ENTITY_ID_POOL.containsKey(c)) { last = ENTITY_ID_POOL.get(c) + 1; break; } }
            id = last;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ENTITY_ID_POOL.put(clazz, id);
        return serializer.m_135021_(id);
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        int id = key.m_135015_();
        // Only duplicate ids are refused here; Minecraft's define also rejects ids above 254 and
        // serializers that are not registered.
        if (itemsById.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        itemsById.put(id, new DataItem<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> i = (DataItem<T>) itemsById.get(key.m_135015_());
        if (i == null) throw new IllegalArgumentException("Unknown data value " + key + " on " + f_135344_);
        return i;
    }

    /** get */ public <T> T m_135370_(EntityDataAccessor<T> key) { return item(key).value; }
    /** set */ public <T> void m_135381_(EntityDataAccessor<T> key, T value) { m_276349_(key, value, false); }
    /** set(key, value, force) */
    public <T> void m_276349_(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> i = item(key);
        if (force || !Objects.equals(value, i.value)) {
            i.value = value;
            // Nothing is marked dirty, unlike Minecraft, which also flags the item and the whole
            // data set for the next update packet.
            f_135344_.m_7350_(key);
        }
    }
    /** getNonDefaultValues (null when none) */
    public List<DataValue<?>> m_252804_() {
        List<DataValue<?>> out = null;
        for (DataItem<?> i : itemsById.values()) if (!Objects.equals(i.value, i.initial)) { if (out == null) out = new ArrayList<>(); out.add(i.value()); }
        return out;
    }
    /** assignValues: apply received values (client side of the sync). */
    public void m_135356_(List<DataValue<?>> values) {
        // The entity gets only one callback per known field, unlike Minecraft, which after this
        // loop also passes it the whole list of received values.
        for (DataValue<?> v : values) {
            DataItem<?> i = itemsById.get(v.f_252469_());
            if (i != null) assign(i, v);
        }
    }
    /** Host (the entity-data packet of the in-process server): assigns the values of the server entity's data that differ from these. */
    public void assignChanged(SynchedEntityData server) {
        List<DataValue<?>> changed = new ArrayList<>();
        for (DataItem<?> from : server.itemsById.values()) {
            DataItem<?> here = itemsById.get(from.accessor.m_135015_());
            if (here != null && !same(here.value, from.value)) changed.add(from.value());
        }
        if (!changed.isEmpty()) m_135356_(changed);
    }
    private static boolean same(Object a, Object b) {
        return a instanceof net.minecraft.world.item.ItemStack x && b instanceof net.minecraft.world.item.ItemStack y ? net.minecraft.world.item.ItemStack.m_41728_(x, y) : Objects.equals(a, b);
    }
    @SuppressWarnings("unchecked")
    private <T> void assign(DataItem<T> i, DataValue<?> v) {
        if (v.f_252511_() != i.accessor.m_135016_()) throw new IllegalStateException("Invalid entity data item type for field " + i.accessor.m_135015_() + " on entity " + f_135344_);
        i.value = (T) v.f_252525_();
        f_135344_.m_7350_(i.accessor);
    }

    static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initial = value; this.value = value; }
        DataValue<T> value() { return new DataValue<>(accessor.m_135015_(), accessor.m_135016_(), accessor.m_135016_().m_7020_(value)); }
    }

    /** f_252469_ id, f_252511_ serializer, f_252525_ value */
    public record DataValue<T>(int f_252469_, EntityDataSerializer<T> f_252511_, T f_252525_) {
    }
}
