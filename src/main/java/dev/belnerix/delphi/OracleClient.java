/*
 * On the physical client, during mod-bus client setup, puts the five mechanism blocks into the
 * cutout render layer. The two decorative stone blocks keep the default layer.
 */
package dev.belnerix.delphi;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The modid matches the "belnerix" namespace used by DelphiModule's registers.
 */
@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OracleClient {

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the layer changes to the main thread, because setup handlers can run
        // in parallel and the render-type map is shared.
        event.enqueueWork(() -> {
            // All mechanism blocks render in the cutout layer.
            ItemBlockRenderTypes.setRenderLayer(DelphiModule.DIAL.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(DelphiModule.STELE.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(DelphiModule.RELIEF.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(DelphiModule.TRIPOD.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(DelphiModule.PEDESTAL.get(), RenderType.m_110463_());
        });
    }

    /**
     * Holds only a static handler and is never instantiated.
     */
    private OracleClient() {}
}
