/*
 * Wires the cornucopia item into the client: item extensions hand out one shared custom renderer,
 * a setup listener registers a harvest item property, and receive passes an incoming network
 * status on to CornucopiaText together with a player read from the Minecraft instance.
 */
package dev.belnerix.cornucopia.client;

import dev.belnerix.ModItems;
import dev.belnerix.cornucopia.CornucopiaData;
import dev.belnerix.cornucopia.CornucopiaNetwork;
import dev.belnerix.cornucopia.CornucopiaText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CornucopiaClient {
    /**
     * Shared by every extensions object returned below; it stays null until the first
     * getCustomRenderer call builds it.
     */
    private static CornucopiaRenderer renderer;

    public static IClientItemExtensions extensions() {
        return new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created lazily so the renderer is only built once the client is ready.
                if (renderer == null) {
                    renderer = new CornucopiaRenderer();
                }
                return renderer;
            }
        };
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread after parallel setup; the
        // property reads 1.0 for a harvest-state stack and 0.0 otherwise, so model overrides can
        // switch on belnerix:harvest.
        event.enqueueWork(() -> ItemProperties.register(ModItems.CORNUCOPIA.get(),
                new ResourceLocation("belnerix", "harvest"),
                (stack, level, entity, seed) -> CornucopiaData.harvest(stack) ? 1.0F : 0.0F));
    }

    public static void receive(CornucopiaNetwork.Status status) {
        CornucopiaText.mirror(status, Minecraft.m_91087_().f_91074_);
    }

    private CornucopiaClient() {
    }
}
