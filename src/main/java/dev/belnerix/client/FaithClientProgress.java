/*
 * Receives trial completion masks on the client and applies them to the local player. Client setup
 * registers accept as the FaithNetwork handler. accept stores the message and tries apply at once;
 * if the player is missing or has another uuid, apply is retried at the end of each client tick
 * until it matches. Logging out discards the pending mask, and a clone event copies the old
 * player's mask onto the new player.
 */
package dev.belnerix.client;

import dev.belnerix.faith.FaithNetwork;
import dev.belnerix.faith.FaithTrialData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Applies the server-sent trial completion mask once the matching local player exists,
 * and carries the mask over when the client player is cloned.
 */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class FaithClientProgress {
    /**
     * Holds at most one message, so a newer one replaces an older one that was never applied.
     */
    private static FaithNetwork.Progress pending;

    private FaithClientProgress() {}

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void setup(final FMLClientSetupEvent event) {
            // enqueueWork runs the handler registration on the main thread after setup.
            event.enqueueWork(() -> FaithNetwork.client(FaithClientProgress::accept));
        }
    }

    private static void accept(final FaithNetwork.Progress progress) {
        pending = progress;
        apply();
    }

    private static void apply() {
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A mask meant for another uuid stays pending instead of being discarded.
        if (pending == null || player == null || !pending.player().equals(player.m_20148_())) return;
        FaithTrialData.applyCompletionMask(player, pending.completed());
        pending = null;
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && pending != null) apply();
    }

    @SubscribeEvent
    public static void clone(final ClientPlayerNetworkEvent.Clone event) {
        FaithTrialData.applyCompletionMask(event.getNewPlayer(), FaithTrialData.completionMask(event.getOldPlayer()));
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        pending = null;
    }
}
