/*
 * Keeps each client told how much of its staff cooldown remains. A play-to-client Status packet
 * carries the player's UUID and remaining ticks. It is sent on login, respawn and dimension
 * change, and every 20 ticks while the inventory holds a divine staff. init must register message
 * id 0 before any send. On arrival the handler runs on the client main thread and passes the
 * status to ThyrsusClient.
 */
package dev.belnerix.thyrsus;

import dev.belnerix.ModItems;
import dev.belnerix.network.ModNetwork;
import dev.belnerix.thyrsus.client.ThyrsusClient;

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
public final class ThyrsusNetwork {
    private static final SimpleChannel CHANNEL = ModNetwork.channel("thyrsus", "1");

    public static void init() {
        CHANNEL.messageBuilder(Status.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Status::write)
                .decoder(Status::read)
                .consumerMainThread((status, context) -> {
                    // DistExecutor only touches ThyrsusClient on the client distribution, so a
                    // dedicated server never loads it. Marking the packet handled tells Forge it
                    // was consumed.
                    DistExecutor.unsafeRunWhenOn(
                            Dist.CLIENT, () -> () -> ThyrsusClient.receive(status));
                    context.get().setPacketHandled(true);
                }).add();
    }

    public static void send(ServerPlayer player) {
        // Clamps the remaining cooldown to at most COOLDOWN before narrowing to int, so a large
        // long cannot wrap when cast.
        int ticks = (int) Math.min(ThyrsusRules.COOLDOWN,
                ThyrsusCooldowns.get(player.f_8924_).remaining(player));
        ModNetwork.toPlayer(CHANNEL, player, new Status(player.m_20148_(), ticks));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // The check runs once per player tick at the END phase, and only on every 20th tick of the
        // player's age. Only the divine staff counts, so holding just an imitation never triggers
        // the periodic update.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player
                && player.f_19797_ % 20 == 0
                && player.m_150109_().m_18947_(ModItems.THYRSUS.get()) > 0) {
            send(player);
        }
    }

    private ThyrsusNetwork() {
    }

    public record Status(UUID owner, int ticks) {
        static Status read(FriendlyByteBuf buffer) {
            // The read order must mirror write: the UUID first, then ticks as a variable-length
            // int.
            return new Status(buffer.m_130259_(), buffer.m_130242_());
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130077_(this.owner);
            buffer.m_130130_(this.ticks);
        }
    }
}
