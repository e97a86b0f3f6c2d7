/*
 * Defines the spring's two packets on one channel and the helpers that send them. Message carries
 * a kind (ACTIVE, AWAKEN, OFFER or READ) and an NBT payload from server to client, where it is
 * handed on the main thread to whatever consumer client() installed. Ack carries a reading token
 * back to the server, which passes it to the offering handler. Registration happens in common
 * setup, so it must run before anything is sent.
 */
package dev.belnerix.castalia;

import dev.belnerix.network.ModNetwork;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CastalianSpringNetwork {
    public static final int ACTIVE = 0, AWAKEN = 1, OFFER = 2, READ = 3;
    public record Message(int kind, CompoundTag data) {}
    public record Ack(UUID token) {}
    private static final SimpleChannel CHANNEL = ModNetwork.channel("castalian_spring", "2");
    private static Consumer<Message> receiver;

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Message is written as kind then tag; decoding fails on a null tag, and a message that
        // arrives before a receiver is installed is dropped.
        CHANNEL.registerMessage(0, Message.class, (message, b) -> { b.m_130130_(message.kind); b.m_130079_(message.data); },
                b -> new Message(b.m_130242_(), Objects.requireNonNull(b.m_130260_())),
                (message, supplier) -> { NetworkEvent.Context c = supplier.get(); c.enqueueWork(() -> { if (receiver != null) receiver.accept(message); }); c.setPacketHandled(true); }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The acknowledge call only runs when the context has a sending player.
        CHANNEL.registerMessage(1, Ack.class, (message, b) -> b.m_130077_(message.token), b -> new Ack(b.m_130259_()),
                (message, supplier) -> { NetworkEvent.Context c = supplier.get(); c.enqueueWork(() -> { if (c.getSender() != null) CastalianSpringOfferingHandler.acknowledge(c.getSender(), message.token); }); c.setPacketHandled(true); }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    public static void client(Consumer<Message> consumer) { receiver = consumer; }
    public static void send(ServerPlayer player, int kind, CompoundTag data) {
        // READ payloads are copied before the sender's snapshot is added, so the caller's tag
        // stays unchanged.
        if (kind == READ) { data = data.m_6426_(); data.m_128365_("snapshot", AdventureProgress.snapshot(player)); }
        ModNetwork.toPlayer(CHANNEL, player, new Message(kind, data));
    }
    /**
     * Broadcasts to players within 56 blocks of the center in this level.
     */
    public static void near(ServerLevel level, Vec3 center, int kind, CompoundTag data) { ModNetwork.near(CHANNEL, level, center, 56.0, new Message(kind, data)); }
    public static void acknowledge(UUID token) { ModNetwork.toServer(CHANNEL, new Ack(token)); }
    /**
     * Builds the shared visual payload: dimension id as text, anchor packed into a long, and
     * rotation.
     */
    public static CompoundTag visual(ServerLevel level, BlockPos anchor, int rotation) { CompoundTag tag = new CompoundTag(); tag.m_128359_("dimension", level.m_46472_().m_135782_().toString()); tag.m_128356_("anchor", anchor.m_121878_()); tag.m_128405_("rotation", rotation); return tag; }
    private CastalianSpringNetwork() {}
}
