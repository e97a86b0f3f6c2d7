/*
 * Keeps each client informed of how long remains before its lyre's passive can fire again. A
 * Status packet carries the player's UUID and a clamped tick count, built by send from the stored
 * passiveReady deadline and the current time in LyrePower. Packets are sent on login, respawn and
 * dimension change, and every 20th counted tick while the player holds a lyre. On respawn the
 * remaining active wait is also handed back to the player for the lyre item. init must register
 * the packet before any send.
 */
package dev.belnerix.orpheus;

import dev.belnerix.network.ModNetwork;
import dev.belnerix.orpheus.client.LyreCooldownView;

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
public final class LyreCooldownNetwork
{
    private static final SimpleChannel CHANNEL = ModNetwork.channel("lyre_cooldown", "1");

    public record Status(UUID owner, int ticks)
    {
        /**
         * Fields are read in the order write puts them: owner first, then ticks.
         */
        static Status read(FriendlyByteBuf b){return new Status(b.m_130259_(), b.m_130242_());}
        void write(FriendlyByteBuf b){b.m_130077_(owner); b.m_130130_(ticks);}
    }

    public static void init()
    {
        CHANNEL.messageBuilder(Status.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Status::write).decoder(Status::read).consumerMainThread((message, context) ->
                {
                    // The client view is only touched when running on the client, so a dedicated
                    // server never loads LyreCooldownView.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LyreCooldownView.receive(message));
                    context.get().setPacketHandled(true);
                }).add();
    }

    public static void send(ServerPlayer p)
    {
        ModNetwork.toPlayer(CHANNEL, p, new Status(p.m_20148_(),
                (int) Math.max(0, Math.min(1200, LyrePower.data(p).m_128454_("passiveReady") - LyrePower.now(p)))));
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e)
    {
        if (e.getEntity() instanceof ServerPlayer p) send(p);
    }

    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e)
    {
        if (e.getEntity() instanceof ServerPlayer p)
        {
            send(p);
            // The active wait is clamped to 0..600 and is only handed over when something remains.
            int active = (int) Math.max(0, Math.min(600, LyrePower.data(p).m_128454_("activeReady") - LyrePower.now(p)));
            if (active > 0) p.m_36335_().m_41524_(OrpheusModule.LYRE.get(), active);
        }
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e)
    {
        if (e.getEntity() instanceof ServerPlayer p) send(p);
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e)
    {
        // Resends only at the END phase, on counter values divisible by 20, and only for players
        // carrying a lyre, which keeps the client roughly in step once a second.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p && p.f_19797_ % 20 == 0 && LyrePower.has(p)) send(p);
    }

    private LyreCooldownNetwork() {}
}
