// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderers: the entity type -> renderer provider registry.
package net.minecraft.client.renderer.entity;

import com.google.common.collect.ImmutableMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    /** register (Forge's RegisterRenderers event lands here) */
    public static <T extends Entity> void m_174036_(EntityType<? extends T> type, EntityRendererProvider<T> provider) { PROVIDERS.put(type, provider); }

    /** createEntityRenderers */
    public static Map<EntityType<?>, EntityRenderer<?>> m_174049_(EntityRendererProvider.Context context) {
        ImmutableMap.Builder<EntityType<?>, EntityRenderer<?>> out = ImmutableMap.builder();
        // A provider that throws passes its exception out unchanged here, while Minecraft wraps it
        // in an IllegalArgumentException naming the entity type.
        PROVIDERS.forEach((type, provider) -> out.put(type, provider.m_174009_(context)));
        return out.build();
    }

    /** createPlayerRenderers */
    public static Map<String, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> m_174051_(EntityRendererProvider.Context context) {
        return ImmutableMap.of("default", new PlayerRenderer(context, false), "slim", new PlayerRenderer(context, true));
    }
}
