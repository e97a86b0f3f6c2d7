// Stand-in for Forge's net.minecraftforge.registries.RegistryManager: all live registries by name (created on first use), and the registry-event firing.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegistryManager {
    // Forge views by registry name; the entries themselves are in BuiltInRegistries' stores.
    public static final RegistryManager ACTIVE = new RegistryManager();
    private static final ResourceLocation AIR = new ResourceLocation("minecraft", "air");
    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new LinkedHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) registries.computeIfAbsent(key.m_135782_(), n -> {
            String path = n.m_135815_();
            return new ForgeRegistry((ResourceKey) key, path.equals("item") || path.equals("block") ? AIR : null);
        });
    }

    /** The registry with that name, or null when none exists yet. */
    @SuppressWarnings("rawtypes")
    public synchronized ForgeRegistry getRegistry(ResourceLocation name) { return registries.get(name); }

    /**
     * Host hook (Forge's GameData.postRegisterEvents): posts one RegisterEvent per registry on each mod bus
     * (forge's first), in vanilla's registry order, then the rest by name. The registries are the vanilla
     * ones named in Registries and Forge's in ForgeRegistries.Keys, plus those created so far (through Forge or vanilla code).
     */
    public static void postRegisterEvents(IEventBus... modBuses) {
        try {
            for (String keys : List.of("net.minecraft.core.registries.Registries", "net.minecraftforge.registries.ForgeRegistries$Keys"))
                for (Field f : Class.forName(keys).getFields())
                    if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof ResourceKey<?> k && k.m_211136_().m_135815_().equals("root"))
                        ACTIVE.getRegistry(castKey(k));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Registry<?> r : BuiltInRegistries.f_257047_) ACTIVE.getRegistry(castKey(r.m_123023_()));
        List<ForgeRegistry<?>> ordered;
        synchronized (ACTIVE) { ordered = new ArrayList<>(ACTIVE.registries.values()); }
        ordered.sort((a, b) -> rank(a).compareTo(rank(b)));
        for (ForgeRegistry<?> r : ordered)
            for (IEventBus bus : modBuses) bus.post(new RegisterEvent(castKey(r.getRegistryKey()), r));
    }

    /** Vanilla's registry creation order; others follow by name. */
    private static final List<String> ORDER = List.of("game_event", "sound_event", "fluid", "mob_effect", "block", "enchantment",
            "entity_type", "item", "potion", "particle_type", "block_entity_type", "painting_variant", "custom_stat", "chunk_status", "rule_test",
            "rule_block_entity_modifier", "pos_rule_test", "menu", "recipe_type", "recipe_serializer", "attribute");

    private static String rank(ForgeRegistry<?> r) {
        ResourceLocation n = r.getRegistryName();
        int i = n.m_135827_().equals("minecraft") ? ORDER.indexOf(n.m_135815_()) : -1;
        return i >= 0 ? String.format("0%03d", i) : "1" + n;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> castKey(ResourceKey<?> k) { return (ResourceKey<? extends Registry<T>>) k; }
}
