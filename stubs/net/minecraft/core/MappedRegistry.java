// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: the one store of a registry's entries, holders and tags.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    /** tag id -> member ids; an entry "#ns:path" includes another tag of this registry. */
    private final Map<ResourceLocation, Set<String>> tags = new HashMap<>();
    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> k) { return m_203636_(k); }
        public Optional<HolderSet.Named<T>> m_254901_(TagKey<T> t) { return m_203431_(t); }
        public Stream<Holder.Reference<T>> m_214062_() { return List.copyOf(byLocation.values()).stream(); }
    };

    /** Makes the entry for a key nobody registered (stands in for data-pack entries the repo does not ship); null = none, or a factory answering null. */
    private java.util.function.Function<ResourceKey<T>, T> missingFactory;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Lets holder lookups by key create absent data-driven entries (e.g. the mod's damage types, whose JSON is not in the repo). */
    public synchronized void createMissingWith(java.util.function.Function<ResourceKey<T>, T> factory) { this.missingFactory = factory; }

    /** Adds an entry (vanilla WritableRegistry.register without lifecycle). As vanilla, a duplicate key or value is only logged:
     *  a duplicate key takes the new value; a value registered under a second key keeps its first key. */
    public synchronized T register(ResourceKey<T> k, T value) {
        Objects.requireNonNull(value, () -> "null value for " + k);
        Holder.Reference<T> old = byLocation.get(k.m_135782_());
        if (old != null && old.m_203334_() == value) return value;
        if (old != null) LOGGER.error("Adding duplicate key '{}' to registry {}", k, key);
        Holder.Reference<T> ref = new Holder.Reference<>(this, k, value);
        if (old != null) byValue.remove(old.m_203334_(), old);
        byLocation.put(k.m_135782_(), ref);
        Holder.Reference<T> first = byValue.get(value);
        if (first == null || first.m_205785_().equals(k)) byValue.put(value, ref);
        else LOGGER.error("Adding duplicate value '{}' to registry {} (keeps key {})", value, key, first.m_205785_());
        return value;
    }
    T m_255290_(ResourceKey<T> k, T value) { return register(k, value); }

    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
    public synchronized ResourceLocation m_7981_(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.m_205785_().m_135782_(); }
    public synchronized Optional<ResourceKey<T>> m_7854_(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::m_205785_); }
    public synchronized T m_7745_(ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byLocation.get(id); return r == null ? null : r.m_203334_(); }
    public T m_6246_(ResourceKey<T> k) { return k == null ? null : m_7745_(k.m_135782_()); }
    public synchronized boolean m_7804_(ResourceLocation id) { return byLocation.containsKey(id); }
    public synchronized Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet())); }
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byLocation.values()) out.add(new AbstractMap.SimpleImmutableEntry<>(r.m_205785_(), r.m_203334_()));
        return out;
    }
    public synchronized Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) {
        if (!byLocation.containsKey(k.m_135782_()) && missingFactory != null) { T made = missingFactory.apply(k); if (made != null) register(k, made); }
        return Optional.ofNullable(byLocation.get(k.m_135782_()));
    }
    /** wrapAsHolder */
    public synchronized Holder<T> m_263177_(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.m_205709_(value); }
    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        synchronized (this) { if (!tags.containsKey(tag.f_203868_())) return Optional.empty(); }
        return Optional.of(m_206058_(tag));
    }
    /** getOrCreateTag */
    public HolderSet.Named<T> m_206058_(TagKey<T> tag) {
        return new HolderSet.Named<>(tag, () -> { synchronized (this) { List<Holder<T>> l = new ArrayList<>(); for (Holder.Reference<T> r : byLocation.values()) if (tagContains(tag, r)) l.add(r); return l; } });
    }
    public HolderLookup.RegistryLookup<T> m_255303_() { return lookup; }
    @Override public synchronized Iterator<T> iterator() { List<T> l = new ArrayList<>(); for (Holder.Reference<T> r : byLocation.values()) l.add(r.m_203334_()); return l.iterator(); }

    /** Adds members to a tag: entry ids, or "#namespace:path" to include another tag. Host/data fill tags through this. */
    public synchronized void addToTag(ResourceLocation tag, Collection<String> members) { tags.computeIfAbsent(tag, t -> new LinkedHashSet<>()).addAll(members); }

    synchronized boolean tagContains(TagKey<T> tag, Holder.Reference<T> ref) { return tagContains(tag.f_203868_(), ref.m_205785_().m_135782_(), new HashSet<>()); }
    private boolean tagContains(ResourceLocation tag, ResourceLocation id, Set<ResourceLocation> seen) {
        Set<String> members = tags.get(tag);
        if (members == null || !seen.add(tag)) return false;
        String s = id.toString();
        for (String m : members) {
            if (m.startsWith("#")) { if (tagContains(new ResourceLocation(m.substring(1)), id, seen)) return true; }
            else if (m.equals(s) || (m.indexOf(':') < 0 && ("minecraft:" + m).equals(s))) return true;
        }
        return false;
    }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
