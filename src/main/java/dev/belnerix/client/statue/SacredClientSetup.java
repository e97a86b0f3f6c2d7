/*
 * Sets up the sacred client pieces on the client mod bus. It registers PedestalRenderer for
 * SacredRegistry.ENTITY and hands out item extensions that share one SacredItemRenderer. On each
 * resource reload it empties the sacred mesh cache and reloads OracleIdleController.
 */
package dev.belnerix.client.statue;

import dev.belnerix.sacred.SacredRegistry;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SacredClientSetup {
    /**
     * Built on the first getCustomRenderer call rather than at class load, because its constructor
     * reads from the Minecraft instance. Every extension from itemExtensions returns this same
     * instance.
     */
    private static SacredItemRenderer items;

    public static IClientItemExtensions itemExtensions() {
        return new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (items == null) items = new SacredItemRenderer();
                return items;
            }
        };
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(SacredRegistry.ENTITY, PedestalRenderer::new);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            SacredAssetMesh.clear();
            OracleIdleController.reload();
        });
    }

    private SacredClientSetup() {
    }
}
