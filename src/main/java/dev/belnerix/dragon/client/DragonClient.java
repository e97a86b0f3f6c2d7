/*
 * Registers, on the client-side mod event bus, the renderers for the dragon (DragonRenderer) and
 * for the thrown potion entity (ThrownItemRenderer).
 */
package dev.belnerix.dragon.client;

import dev.belnerix.dragon.DragonModule;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DragonClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DragonModule.DRAGON.get(), DragonRenderer::new);
        event.registerEntityRenderer(DragonModule.POTION_ENTITY.get(), ThrownItemRenderer::new);
    }
}
