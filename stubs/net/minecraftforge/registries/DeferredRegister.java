// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: collects named suppliers and registers them when the mod bus fires RegisterEvent for its registry.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventListenerHelper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) { return new DeferredRegister<>(registry.getRegistryKey(), modid); }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) { return new DeferredRegister<>(key, modid); }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation id = new ResourceLocation(modid, name);
        if (entries.putIfAbsent(id, sup) != null) throw new IllegalArgumentException("Duplicate registration " + name);
        return new RegistryObject<>(registryKey, id);
    }

    /** Adds the entries when the bus fires RegisterEvent for this registry. */
    public void register(IEventBus bus) {
        EventListenerHelper.getListenerList(RegisterEvent.class).add(bus, RegisterEvent.class, EventPriority.NORMAL, false, e -> {
            RegisterEvent event = (RegisterEvent) e;
            if (event.getRegistryKey() != registryKey) return;
            seenRegisterEvent = true;
            ForgeRegistry<T> registry = RegistryManager.ACTIVE.getRegistry(registryKey);
            entries.forEach((id, sup) -> registry.register(id, sup.get()));
        });
    }
}
