// Stand-in for Minecraft's net.minecraft.core.HolderSet: a set of holders (direct list or named tag).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    /** stream */ default Stream<Holder<T>> m_203614_() { return contents().stream(); }
    /** size */ default int m_203632_() { return contents().size(); }
    /** contains */ default boolean m_203333_(Holder<T> h) { return contents().contains(h); }
    List<Holder<T>> contents();
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    /** direct(list) */
    static <T> Direct<T> m_205809_(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }
    /** direct(holders...) */
    @SafeVarargs static <T> Direct<T> m_205800_(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    /** A fixed list of holders. */
    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {}

    /** A tag's members, computed from the registry on each query. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final Supplier<List<Holder<T>>> members;
        Named(TagKey<T> key, Supplier<List<Holder<T>>> members) { this.key = key; this.members = members; }
        /** key */ public TagKey<T> m_205839_() { return key; }
        public List<Holder<T>> contents() { return members.get(); }
        @Override public String toString() { return "NamedSet(" + key + ")" + contents(); }
    }
}
