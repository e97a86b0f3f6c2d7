/*
 * syncs each server player's cornucopia cooldowns to their client. init registers one
 * server-to-client Status message on the cornucopia channel, and send reads the player's growth
 * and harvest cooldowns from CornucopiaCooldowns, caps them and sends them. send runs on login,
 * respawn, dimension change and every twentieth tick while a horn is carried. On the client the
 * message is handed to CornucopiaClient on the main thread. init has to run before any send so
 * that the message type is registered.
 */
package dev.belnerix.cornucopia;

import dev.belnerix.ModItems;
import dev.belnerix.cornucopia.client.CornucopiaClient;
import dev.belnerix.network.ModNetwork;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CornucopiaNetwork {
    private static final SimpleChannel CHANNEL = ModNetwork.channel("cornucopia", "1");

    public record Status(UUID owner, int growth, int harvest) {
        /**
         * fields are read in the same order write puts them (owner, then growth, then harvest), so
         * changing one side without the other corrupts the message.
         */
        static Status read(FriendlyByteBuf b) { return new Status(b.m_130259_(), b.m_130242_(), b.m_130242_()); }
        void write(FriendlyByteBuf b) { b.m_130077_(owner); b.m_130130_(growth); b.m_130130_(harvest); }
    }

    public static void init() {
        CHANNEL.messageBuilder(Status.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Status::write).decoder(Status::read)
                .consumerMainThread((m, c) -> {
                    // the client-only call sits behind DistExecutor so that a dedicated server
                    // never loads the client class.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CornucopiaClient.receive(m));
                    c.get().setPacketHandled(true);
                }).add();
    }

    public static void send(ServerPlayer p) {
        CornucopiaCooldowns d = CornucopiaCooldowns.get(p.f_8924_);
        // growth is capped at 600 ticks and harvest at 200 before the narrowing cast, so a large
        // remaining value never overflows the int; e.g. a harvest of 350 remaining is sent as 200.
        ModNetwork.toPlayer(CHANNEL, p, new Status(p.m_20148_(),
                (int) Math.min(600, d.remaining(p.f_8924_, p.m_20148_(), false)),
                (int) Math.min(200, d.remaining(p.f_8924_, p.m_20148_(), true))));
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) send(p);
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) send(p);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) send(p);
    }

    // resync once a second while the player carries a horn
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) {
        // the tick check comes before the inventory count, so the count is only evaluated on every
        // twentieth tick.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p
                && (p.f_19797_ % 20 == 0 && p.m_150109_().m_18947_(ModItems.CORNUCOPIA.get()) > 0)) send(p);
    }

    private CornucopiaNetwork() {}
}
