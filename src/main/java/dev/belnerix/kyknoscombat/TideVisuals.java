/*
 * Wires the client side of the tide effects through Forge subscribers. Client tick ends and the
 * after-entities render pass drive TidePhoton, but only while the photon mod is loaded. A nested
 * mod-bus class registers the network receivers at setup, adds extra effect models, and hooks a
 * resource reload listener.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.kyknoscombat.client.TideGeometry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TideVisuals {
    // Photon effects only run when the photon mod is loaded.
    private static boolean enabled(){return ModList.get().isLoaded("photon");}

    /**
     * Copy of TidePhoton.emitted, refreshed at each client tick end; it keeps its last value while
     * photon is absent.
     */
    public static long emitted;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event){
        // Only the END phase passes, so TidePhoton ticks once per client tick.
        if(event.phase!= TickEvent.Phase.END||!enabled())return;
        TidePhoton.tick();emitted=TidePhoton.emitted;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event){
        // The frame's partial tick is passed through to TidePhoton.frame.
        if(event.getStage()== RenderLevelStageEvent.Stage.AFTER_ENTITIES&&enabled())TidePhoton.frame(event.getPartialTick());
    }

    private TideVisuals(){}

    @Mod.EventBusSubscriber(modid="belnerix",bus=Mod.EventBusSubscriber.Bus.MOD,value=Dist.CLIENT)
    public static final class Registration{
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event){
            // enqueueWork defers the receiver registration to the main thread after setup.
            event.enqueueWork(()->{
                // Impact data is dropped without photon, while the slash receiver below is
                // registered unconditionally.
                TideNetwork.receiver(data->{
                    if(enabled())TidePhoton.impact(data);
                });
                TideNetwork.slashReceiver(TideGeometry::slash);
            });
        }

        @SubscribeEvent
        public static void models(ModelEvent.RegisterAdditional event){
            // Each name becomes a location like belnerix:effect/kyknos_tide/crest, so the model
            // loads even though no block or item references it.
            for(String name:new String[]{"crest","surge","shard","lance","arc","rage_front"})
                event.register(new ResourceLocation("belnerix","effect/kyknos_tide/"+name));
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event){
            event.registerReloadListener((ResourceManagerReloadListener)manager->{
                if(enabled())TidePhoton.reload();
                // TideGeometry is cleared on every reload, whether or not photon is loaded.
                TideGeometry.clear();
            });
        }
    }
}
