// Stand-in for Minecraft's net.minecraft.core.Registry: id <-> value registry with holders and tags.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    /** key */ ResourceKey<? extends Registry<T>> m_123023_();
    /** getKey */ ResourceLocation m_7981_(T value);
    /** getResourceKey */ Optional<ResourceKey<T>> m_7854_(T value);
    /** get(ResourceLocation) */ T m_7745_(ResourceLocation id);
    /** get(ResourceKey) */ T m_6246_(ResourceKey<T> key);
    /** containsKey */ boolean m_7804_(ResourceLocation id);
    /** keySet */ Set<ResourceLocation> m_6566_();
    /** entrySet */ Set<Map.Entry<ResourceKey<T>, T>> m_6579_();
    /** getHolder(ResourceKey) */ Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);
    /** getTag */ Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag);
    /** asLookup */ HolderLookup.RegistryLookup<T> m_255303_();

    /** getOptional */ default Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); }
    /** getHolderOrThrow */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) { return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key)); }
    /** stream */ default Stream<T> m_123024_() { return StreamSupport.stream(spliterator(), false); }

    /** register(registry, id, value) */
    static <T> T m_122965_(Registry<? super T> registry, ResourceLocation id, T value) {
        // Only a MappedRegistry can take entries here, and no lifecycle is passed, whereas vanilla
        // casts to WritableRegistry and registers with a stable lifecycle.
        @SuppressWarnings("unchecked") MappedRegistry<T> r = (MappedRegistry<T>) registry;
        return r.m_255290_(ResourceKey.m_135785_(r.m_123023_(), id), value);
    }
    /** register(registry, String, value) */
    static <T> T m_122961_(Registry<? super T> registry, String id, T value) { return m_122965_(registry, new ResourceLocation(id), value); }
    /** register(registry, ResourceKey, value) */
    static <T> T m_194579_(Registry<? super T> registry, ResourceKey<T> key, T value) { return m_122965_(registry, key.m_135782_(), value); }
}
