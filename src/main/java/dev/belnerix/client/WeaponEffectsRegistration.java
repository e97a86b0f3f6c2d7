/*
 * Wires the mod's weapon visual effects into the Forge client lifecycle on the mod event bus, and
 * loads only on the client. Client setup initializes the VFX manager, then binds each sync channel
 * and the network receiver to client-side handlers. Resource reloads rerun the manager's reload,
 * and the sword wave entity gets its renderer.
 */
package dev.belnerix.client;

import dev.belnerix.ModEntities;
import dev.belnerix.client.vfx.WeaponVfxManager;
import dev.belnerix.client.vfx.achilles.SpearVfx;
import dev.belnerix.client.vfx.artemis.BowVfx;
import dev.belnerix.effects.ArtemisArrowSync;
import dev.belnerix.effects.BowVisualSync;
import dev.belnerix.effects.SpearSync;
import dev.belnerix.effects.WeaponFxNetwork;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only FX registration. */
@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WeaponEffectsRegistration {
    private WeaponEffectsRegistration() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Forge runs enqueued work on the main thread after parallel setup, so the manager is
        // initialized before any handler bound below can reach it.
        event.enqueueWork(() -> {
            WeaponVfxManager.initialize();
            ArtemisArrowSync.bind(ArtemisArrowTrail::motion, ArtemisArrowTrail::impact);
            BowVisualSync.bind(BowVfx::charge, BowVfx::release);
            SpearSync.bind(SpearVfx::cue);
            WeaponFxNetwork.setClientReceiver(WeaponVfxManager::play);
        });
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The cast gives the lambda a target type, so the manager reloads on every client resource
        // reload.
        event.registerReloadListener((ResourceManagerReloadListener)(resourceManager) -> WeaponVfxManager.reload());
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer's constructor serves as the factory for this entity type.
        event.registerEntityRenderer(ModEntities.SWORD_WAVE.get(), SwordWaveRenderer::new);
    }
}
