// Stand-in for Forge's net.minecraftforge.registries.RegistryObject: a named reference resolved from its registry once the entry is registered.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final ResourceLocation name;

    RegistryObject(ResourceKey<? extends Registry<?>> registryKey, ResourceLocation name) {
        this.registryKey = registryKey;
        this.name = name;
    }

    public ResourceLocation getId() { return name; }

    public boolean isPresent() { return registry().containsKey(name); }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // The value is looked up on every call here; Forge's RegistryObject keeps it cached,
        // updated when its registry changes.
        ForgeRegistry<Object> r = registry();
        if (!r.containsKey(name)) throw new NullPointerException("Registry Object not present: " + name);
        return (T) r.getValue(name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ForgeRegistry<Object> registry() { return RegistryManager.ACTIVE.getRegistry((ResourceKey) registryKey); }

    @Override public String toString() { return "RegistryObject[" + name + "]"; }
}
