// Stand-in for Minecraft's net.minecraft.core.HolderSet: a set of holders (direct list or named tag).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    /** contains */ default boolean m_203333_(Holder<T> h) { return contents().contains(h); }
    List<Holder<T>> contents();
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    /** direct(list) */
    static <T> Direct<T> m_205809_(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    /** A fixed list of holders. */
    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {}

    /** A tag's members, computed from the registry on each query. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final Supplier<List<Holder<T>>> members;
        Named(TagKey<T> key, Supplier<List<Holder<T>>> members) { this.key = key; this.members = members; }
        public List<Holder<T>> contents() { return members.get(); }
        @Override public String toString() { return "NamedSet(" + key + ")" + contents(); }
    }
}
