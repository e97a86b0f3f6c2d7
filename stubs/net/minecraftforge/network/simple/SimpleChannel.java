// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: indexed message types; sending encodes to a FriendlyByteBuf, decodes it and runs the handler on the receiving side in-process.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public synchronized <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer, Optional<NetworkDirection> networkDirection) {
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate message index " + index + " on channel " + name);
        if (byType.containsKey(messageType)) throw new IllegalArgumentException("Message type " + messageType.getName() + " already registered on channel " + name);
        Message<M> m = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, m);
        byType.put(messageType, m);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) { return new MessageBuilder<>(this, type, id, Optional.of(direction)); }

    /** Sends to the players of the target; the in-process client receives it when its player is one of them. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        // Forge writes the message to each target player's connection, but here nothing leaves the
        // process. The message is handled only when running as CLIENT with the local player among
        // the targets; for any other target it is encoded, released and dropped.
        ServerPlayer local = NetworkRegistry.getLocalPlayer();
        boolean toClient = FMLEnvironment.dist == Dist.CLIENT && local != null && target.players().contains(local);
        FriendlyByteBuf buf = encode(message);
        if (toClient) deliver(buf, new NetworkEvent.Context(target.getDirection(), null));
        else buf.release();
    }

    /** Client to server: handled on the server with the local player as sender. */
    public <M> void sendToServer(M message) {
        ServerPlayer local = NetworkRegistry.getLocalPlayer();
        if (local == null) throw new IllegalStateException("No connection to a server to send " + message.getClass().getName() + " on " + name);
        deliver(encode(message), new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, local));
    }

    /** A message as a game packet (e.g. sent with an entity's pairing data): handle() delivers it like send would. */
    public <M, L> Packet<L> toVanillaPacket(M message, NetworkDirection direction) { return new ChannelPacket<>(this, direction, message); }

    /** A channel message carried as a vanilla packet. */
    public record ChannelPacket<L>(SimpleChannel channel, NetworkDirection direction, Object message) implements Packet<L> {
        /** Delivers it to the receiving side in-process (the client only when there is an in-process client). */
        public void handle() {
            // Forge's packet travels over the connection, but this one does nothing until handle()
            // is called. A server-to-client packet is dropped when there is no in-process client.
            if (direction == NetworkDirection.PLAY_TO_SERVER) channel.sendToServer(message);
            else if (FMLEnvironment.dist == Dist.CLIENT && NetworkRegistry.getLocalPlayer() != null)
                channel.deliver(channel.encode(message), new NetworkEvent.Context(direction, null));
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized <M> FriendlyByteBuf encode(M message) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.index());
        m.encoder().accept(message, buf);
        return buf;
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(FriendlyByteBuf buf, NetworkEvent.Context context) {
        try {
            Message<M> m;
            synchronized (this) { m = (Message<M>) byIndex.get((int) buf.readUnsignedByte()); }
            if (m == null || m.direction().map(d -> d != context.getDirection()).orElse(false)) return;
            M decoded = m.decoder().apply(buf);
            m.handler().accept(decoded, () -> context);
        } finally {
            buf.release();
        }
    }

    /** Builds one message registration. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler, run on the receiving side's main thread with the packet marked handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            // Forge queues the handler on the main thread; here enqueueWork runs it at once, so it
            // finishes before the packet is marked handled.
            this.consumer = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> handler.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || consumer == null)
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            channel.registerMessage(id, type, encoder, decoder, consumer, direction);
        }
    }
}
