/*
 * Wires the forge's client side into the mod event bus. It binds the menu type to its screen and
 * attaches the ember renderer to the block entity type. It also clears the renderer's cached mesh
 * on each resource reload, so the next render reads it from the new resources.
 */
package dev.belnerix.forge.client;

import dev.belnerix.forge.HephaestusRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HephaestusClient {
  @SubscribeEvent
  public static void setup(FMLClientSetupEvent event) {
    // Screen registration is queued to run on the main thread rather than directly in the setup
    // event.
    event.enqueueWork(() -> MenuScreens.m_96206_(HephaestusRegistry.MENU, HephaestusScreen::new));
  }

  @SubscribeEvent
  public static void reload(RegisterClientReloadListenersEvent event) {
    event.registerReloadListener((ResourceManagerReloadListener) manager -> HephaestusEmbersRenderer.clear());
  }

  @SubscribeEvent
  public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
    event.registerBlockEntityRenderer(HephaestusRegistry.ENTITY, HephaestusEmbersRenderer::new);
  }
}
