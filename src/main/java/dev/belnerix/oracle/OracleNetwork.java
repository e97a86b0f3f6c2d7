/*
 * Defines the oracle reading messages and the channel that carries them. Setup registers four
 * server-to-client messages (Start, End, State, Visual) and one client-to-server Response, each
 * with its own encoder and decoder. Client-bound messages are handed, on the main thread, to a
 * single consumer installed through client(), while the server passes each Response to
 * OracleReadingSessions. send targets one player, visual targets the chunk at a position, and
 * response sends from the client.
 */
package dev.belnerix.oracle;

import dev.belnerix.network.ModNetwork;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OracleNetwork {
    public record Start(UUID token, ResourceLocation oracle, ResourceLocation dimension, BlockPos position,
                        int revealTicks, boolean reclaim) {
        /**
         * Shorthand for a fresh reading: reclaim defaults to false.
         */
        public Start(UUID token, ResourceLocation oracle, ResourceLocation dimension, BlockPos position,
                     int revealTicks) {
            this(token, oracle, dimension, position, revealTicks, false);
        }
    }

    public record End(UUID token, boolean completed, boolean first) {}
    public record State(UUID player, boolean granted, boolean decoded) {}
    public record Visual(UUID token, ResourceLocation dimension, BlockPos position, int elapsed,
                         int revealTicks, boolean active) {}
    /**
     * Ids 0–4 registered in setup identify each message type on this channel, so both ends must
     * register them identically.
     */
    private static final SimpleChannel CHANNEL = ModNetwork.channel("oracle_reading", "3");

    /**
     * Stays null until client() is called; until then receive discards client-bound messages.
     */
    private static Consumer<Object> receiver;

    public static void client(Consumer<Object> consumer) { receiver = consumer; }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Each decoder reads fields in exactly the order its encoder writes them; adding or
        // reordering a field means changing both lambdas.
        CHANNEL.registerMessage(0, Start.class,
                (message, buffer) -> {
                    buffer.m_130077_(message.token);
                    buffer.m_130085_(message.oracle);
                    buffer.m_130085_(message.dimension);
                    buffer.m_130064_(message.position);
                    buffer.m_130130_(message.revealTicks);
                    buffer.writeBoolean(message.reclaim);
                },
                buffer -> new Start(buffer.m_130259_(), buffer.m_130281_(), buffer.m_130281_(),
                        buffer.m_130135_(), buffer.m_130242_(), buffer.readBoolean()),
                OracleNetwork::receive, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, End.class,
                (message, buffer) -> {
                    buffer.m_130077_(message.token);
                    buffer.writeBoolean(message.completed);
                    buffer.writeBoolean(message.first);
                },
                buffer -> new End(buffer.m_130259_(), buffer.readBoolean(), buffer.readBoolean()),
                OracleNetwork::receive, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, State.class,
                (message, buffer) -> {
                    buffer.m_130077_(message.player);
                    buffer.writeBoolean(message.granted);
                    buffer.writeBoolean(message.decoded);
                },
                buffer -> new State(buffer.m_130259_(), buffer.readBoolean(), buffer.readBoolean()),
                OracleNetwork::receive, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Visual carries its own dimension, position and elapsed count, independent of any Start
        // message.
        CHANNEL.registerMessage(3, Visual.class,
                (message, buffer) -> {
                    buffer.m_130077_(message.token);
                    buffer.m_130085_(message.dimension);
                    buffer.m_130064_(message.position);
                    buffer.m_130130_(message.elapsed);
                    buffer.m_130130_(message.revealTicks);
                    buffer.writeBoolean(message.active);
                },
                buffer -> new Visual(buffer.m_130259_(), buffer.m_130281_(), buffer.m_130135_(),
                        buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean()),
                OracleNetwork::receive, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(4, Response.class,
                (message, buffer) -> {
                    buffer.m_130077_(message.token);
                    buffer.writeBoolean(message.finished);
                },
                buffer -> new Response(buffer.m_130259_(), buffer.readBoolean()),
                (message, supplier) -> {
                    var context = supplier.get();
                    context.enqueueWork(() -> {
                        if (context.getSender() != null) {
                            OracleReadingSessions.response(context.getSender(), message.token, message.finished);
                        }
                    });
                    // Marked handled immediately; the queued work still runs later.
                    context.setPacketHandled(true);
                },
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Shared client-side handler for all four client-bound types; the receiver is read inside the
     * queued task, so it uses whichever consumer is current when the work runs.
     */
    private static <T> void receive(T message, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        context.enqueueWork(() -> {
            if (receiver != null) receiver.accept(message);
        });
        context.setPacketHandled(true);
    }

    public static void send(ServerPlayer player, Object message) {
        ModNetwork.toPlayer(CHANNEL, player, message);
    }

    public static void visual(ServerLevel level, BlockPos pos, Visual visual) {
        // Nothing is sent when the level check on pos fails; otherwise the message goes through
        // ModNetwork.trackingChunk for the chunk at pos.
        if (level.m_46805_(pos)) ModNetwork.trackingChunk(CHANNEL, level.m_46745_(pos), visual);
    }

    /**
     * Carries the token of the reading being answered plus the finished flag, relayed unchanged to
     * OracleReadingSessions.response.
     */
    public record Response(UUID token, boolean finished) {}

    /**
     * Client-side entry point: wraps token and flag in a Response and sends it to the server.
     */
    public static void response(UUID token, boolean finished) {
        ModNetwork.toServer(CHANNEL, new Response(token, finished));
    }

    /**
     * Static-only holder; not instantiable.
     */
    private OracleNetwork() {}
}
