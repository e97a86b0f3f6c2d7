// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: access to every registry by key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** A registry access that no longer changes (here: the same stores). */
    interface Frozen extends RegistryAccess {}
    /** freeze */
    default Frozen m_203557_() { RegistryAccess self = this; return new Frozen() { public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) { return self.m_6632_(key); } }; }

    /** fromRegistryOfRegistries: here every registry (built-in and data-driven) is a store of BuiltInRegistries, created on first use. */
    static RegistryAccess m_206165_(Registry<? extends Registry<?>> root) {
        return new RegistryAccess() {
            public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
                @SuppressWarnings("unchecked") ResourceKey<? extends Registry<E>> k = (ResourceKey<? extends Registry<E>>) key;
                return Optional.of(BuiltInRegistries.registry(k));
            }
        };
    }

    /** registry */ <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);
    /** lookupOrThrow */
    default <E> HolderLookup.RegistryLookup<E> m_255025_(ResourceKey<? extends Registry<? extends E>> key) { return this.<E>m_175515_(key).m_255303_(); }
    /** registryOrThrow */
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key)); }
}
