// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: wire format and copy of one synced value type.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    /** write */ void m_6856_(FriendlyByteBuf buf, T value);
    /** read */ T m_6709_(FriendlyByteBuf buf);
    /** copy */ default T m_7020_(T value) { return value; }
    /** createAccessor */ default EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id, this); }

    static <T> EntityDataSerializer<T> simple(java.util.function.BiConsumer<FriendlyByteBuf, T> writer, java.util.function.Function<FriendlyByteBuf, T> reader) {
        return new EntityDataSerializer<>() {
            public void m_6856_(FriendlyByteBuf buf, T value) { writer.accept(buf, value); }
            public T m_6709_(FriendlyByteBuf buf) { return reader.apply(buf); }
        };
    }
}
