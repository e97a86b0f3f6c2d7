// Stand-in for Forge's net.minecraftforge.registries.MissingMappingsEvent: names in saved data that no registry holds any more, to remap or fail.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> key, List<Mapping<?>> mappings) {
        this.key = key;
        this.mappings = mappings;
    }

    public ResourceKey<? extends Registry<?>> getKey() { return key; }

    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getAllMappings(ResourceKey<? extends Registry<?>> registryKey) {
        List<Mapping<T>> out = new ArrayList<>();
        if (registryKey == key) for (Mapping<?> m : mappings) out.add((Mapping<T>) m);
        return out;
    }

    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        for (Mapping<T> m : this.<T>getAllMappings(registryKey)) if (m.getKey().m_135827_().equals(namespace)) out.add(m);
        return out;
    }

    /**
     * Forge's Action also has WARN, and its Mapping also has ignore() and warn(); here nothing
     * sets IGNORE.
     */
    public enum Action { DEFAULT, IGNORE, FAIL, REMAP }

    public static class Mapping<T> {
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;
        private T target;

        public Mapping(ResourceLocation key) { this.key = key; }

        public ResourceLocation getKey() { return key; }

        /**
         * A null value is accepted here, while Forge's remap rejects a null target.
         */
        public void remap(T value) {
            action = Action.REMAP;
            target = value;
        }

        public void fail() { action = Action.FAIL; }

        /** What the handlers decided, and the replacement when remapped (read by whoever fired the event). */
        public Action getAction() { return action; }

        public T getTarget() { return target; }
    }
}
