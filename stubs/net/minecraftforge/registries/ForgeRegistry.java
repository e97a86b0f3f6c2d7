// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry: Forge's view of one registry; entries live in the vanilla store (BuiltInRegistries.registry(key)).
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final MappedRegistry<V> store;
    private final ResourceLocation defaultKey;

    ForgeRegistry(ResourceKey<? extends Registry<V>> key, ResourceLocation defaultKey) {
        this.store = BuiltInRegistries.registry(key);
        this.defaultKey = defaultKey;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResourceKey<Registry<V>> getRegistryKey() { return (ResourceKey<Registry<V>>) store.m_123023_(); }

    @Override public ResourceLocation getRegistryName() { return store.m_123023_().m_135782_(); }

    /** A bare name takes the namespace of the mod being loaded (minecraft when none). */
    @Override
    public void register(String name, V value) {
        var active = ModLoadingContext.get().getActiveContainer();
        register(name.contains(":") || active == null ? new ResourceLocation(name) : new ResourceLocation(active.getModId(), name), value);
    }

    @Override public void register(ResourceLocation name, V value) { Registry.m_122965_(store, name, value); }

    /** Old names remapped to current ones (MissingMappingsEvent remaps), followed on lookup. */
    private final Map<ResourceLocation, ResourceLocation> aliases = new java.util.HashMap<>();

    public void addAlias(ResourceLocation from, ResourceLocation to) { if (!from.equals(to)) aliases.put(from, to); }

    private ResourceLocation resolve(ResourceLocation name) {
        // The alias chain is followed for at most 16 steps here, so a cycle stops at some name
        // inside it; Forge's ForgeRegistry keeps following aliases until none is left.
        for (int i = 0; name != null && !store.m_7804_(name) && aliases.containsKey(name) && i < 16; i++) name = aliases.get(name);
        return name;
    }

    @Override public boolean containsKey(ResourceLocation name) { return store.m_7804_(resolve(name)); }

    /** The entry, or the registry's default entry (e.g. air) / null when absent. */
    @Override
    public V getValue(ResourceLocation name) {
        V v = store.m_7745_(resolve(name));
        return v != null || defaultKey == null ? v : store.m_7745_(defaultKey);
    }

    @Override
    public ResourceLocation getKey(V value) {
        ResourceLocation k = store.m_7981_(value);
        return k != null || defaultKey == null ? k : defaultKey;
    }

    @Override public Set<ResourceLocation> getKeys() { return store.m_6566_(); }

    @Override public Collection<V> getValues() { return StreamSupport.stream(store.spliterator(), false).toList(); }

    @Override public Set<Map.Entry<ResourceKey<V>, V>> getEntries() { return store.m_6579_(); }

    @Override public Iterator<V> iterator() { return store.iterator(); }

    @Override public String toString() { return "ForgeRegistry[" + getRegistryName() + "]"; }
}
