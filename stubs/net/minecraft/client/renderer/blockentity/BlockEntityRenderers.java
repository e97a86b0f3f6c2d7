// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderers: the block entity type -> renderer provider registry.
package net.minecraft.client.renderer.blockentity;

import com.google.common.collect.ImmutableMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    /** register (Forge's RegisterRenderers event lands here) */
    public static <T extends BlockEntity> void m_173590_(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) { PROVIDERS.put(type, provider); }

    /** createEntityRenderers */
    public static Map<BlockEntityType<?>, BlockEntityRenderer<?>> m_173598_(BlockEntityRendererProvider.Context context) {
        ImmutableMap.Builder<BlockEntityType<?>, BlockEntityRenderer<?>> out = ImmutableMap.builder();
        // Minecraft rethrows a provider's failure as an error naming the block entity type; here
        // it propagates unchanged.
        PROVIDERS.forEach((type, provider) -> out.put(type, provider.m_173570_(context)));
        return out.build();
    }
}
