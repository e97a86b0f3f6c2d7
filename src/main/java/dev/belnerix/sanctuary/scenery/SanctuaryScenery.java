/*
 * Registers the scenery feature under belnerix:olympus_scenery and tracks, per RandomState,
 * whether scenery is enabled. When the server starts, a world that is not yet initialized and has
 * no environment version gets one chosen from the ContinentModule checks on the sanctuary level.
 * The enabled flag is then recorded from the stored version. When the server stops, this map and
 * the plan cache are cleared.
 */
package dev.belnerix.sanctuary.scenery;

import dev.belnerix.sanctuary.SanctuaryKeys;
import dev.belnerix.sanctuary.SanctuaryWorldData;
import dev.belnerix.sanctuary.continent.ContinentModule;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SanctuaryScenery {
    public static final int VERSION = 2;
    private static final Map<RandomState, Boolean> ENABLED =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static boolean enabled(RandomState state) {
        // Checking against Boolean.TRUE makes an unknown state, with no entry in the map, count as
        // disabled.
        return Boolean.TRUE.equals(ENABLED.get(state));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.FEATURES, helper ->
                helper.register(new ResourceLocation("belnerix", "olympus_scenery"),
                        new SanctuarySceneryFeature()));
    }

    /**
     * Server lifecycle events arrive on the default event bus, not the mod bus used by the outer
     * class.
     */
    @Mod.EventBusSubscriber(modid = "belnerix")
    public static final class Lifecycle {
        @SubscribeEvent
        public static void started(ServerStartedEvent event) {
            MinecraftServer server = event.getServer();
            ServerLevel level = server.m_129880_(SanctuaryKeys.LEVEL);
            if (level == null) return;
            SanctuaryWorldData data = SanctuaryWorldData.get(server);
            // Only a new world with no stored version is assigned one; the first matching check
            // wins, so a world that is both massif and alpine gets 8.
            if (!data.initialized() && data.environmentVersion() == 0) {
                data.environmentVersion(
                        ContinentModule.massif(level.m_7726_().m_8481_()) ? 8
                        : ContinentModule.alpine(level.m_7726_().m_8481_()) ? 7
                        : ContinentModule.crown(level.m_7726_().m_8481_()) ? 6
                        : ContinentModule.mountain(level.m_7726_().m_8481_()) ? 5
                        : ContinentModule.reshaped(level.m_7726_().m_8481_()) ? 4
                        : ContinentModule.active(level.m_7726_().m_8481_()) ? 3 : 2);
            }
            // The chain assigns only 2–8, so scenery is off only when a stored version is below 2.
            ENABLED.put(level.m_7726_().m_214994_(), data.environmentVersion() >= 2);
        }

        @SubscribeEvent
        public static void stopped(ServerStoppedEvent event) {
            // Clearing both caches means a later server start in the same process recomputes
            // everything.
            ENABLED.clear();
            SanctuaryScenePlan.clear();
        }
    }

    private SanctuaryScenery() {}
}
