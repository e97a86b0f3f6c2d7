/*
 * Registers the statue's client hooks on the mod event bus: shader registration handed to
 * ArtemisTriangleMesh, renderers for the statue block entity and the artifact item entity, and a
 * resource reload listener.
 */
package dev.belnerix.client.statue;

import dev.belnerix.statue.ArtifactRitualRegistry;
import dev.belnerix.statue.StatueRegistry;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StatueClientSetup {
    /**
     * An IOException from shader registration propagates out of this handler.
     */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        ArtemisTriangleMesh.registerShader(event);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(StatueRegistry.ENTITY, StatueRenderer::new);
        event.registerEntityRenderer(ArtifactRitualRegistry.ITEM_ENTITY, ArtifactItemRenderer::new);
    }

    /**
     * On each resource reload, drops the cached statue meshes and stops every running ceremony;
     * clear also forgets the level, so the next client tick reads it again.
     */
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            StatueMesh.clear();
            StatueClientEffects.clear();
        });
    }

    private StatueClientSetup() {
    }
}
