/*
 * Defines two server-to-client messages on the weapon-effects channel. Progress carries a
 * collected count and a total, and Cue carries a dimension, position, entity id, effect name and
 * colour. sync sends Progress to one player, while cue sends a Cue to the player and to everyone
 * tracking them. The client installs its handlers through client(), and received messages are
 * handed to them on the main thread. init has to register both messages, under ids 10 and 11,
 * before either is sent.
 */
package dev.belnerix.hebe;

import dev.belnerix.effects.WeaponFxNetwork;
import dev.belnerix.network.ModNetwork;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public final class HebeNetwork {
    public record Progress(int collected, int total) {}
    public record Cue(ResourceLocation dimension, Vec3 origin, int player, String effect, int color) {}

    /**
     * These stay null until client() is called, and messages arriving while they are null are
     * silently dropped.
     */
    private static Consumer<Progress> progressReceiver;
    private static Consumer<Cue> cueReceiver;

    public static void client(Consumer<Progress> progress, Consumer<Cue> cue) {
        progressReceiver = progress;
        cueReceiver = cue;
    }

    public static void init() {
        SimpleChannel channel = WeaponFxNetwork.channel();
        channel.registerMessage(10, Progress.class, (message, buffer) -> {
            buffer.m_130130_(message.collected);
            buffer.m_130130_(message.total);
        }, buffer -> new Progress(buffer.m_130242_(), buffer.m_130242_()), (message, context) -> {
            NetworkEvent.Context event = context.get();
            // The handler call is deferred to the main thread, while the packet is marked handled
            // immediately.
            event.enqueueWork(() -> {
                if (progressReceiver != null) progressReceiver.accept(message);
            });
            event.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        channel.registerMessage(11, Cue.class, (message, buffer) -> {
            buffer.m_130085_(message.dimension);
            buffer.writeDouble(message.origin.f_82479_);
            buffer.writeDouble(message.origin.f_82480_);
            buffer.writeDouble(message.origin.f_82481_);
            buffer.m_130130_(message.player);
            // The effect name is capped at 64 characters, and the decoder uses the same cap.
            // Fields must be read in exactly this order: dimension, x, y, z, entity id, effect,
            // colour.
            buffer.m_130072_(message.effect, 64);
            buffer.writeInt(message.color);
        }, buffer -> new Cue(buffer.m_130281_(), new Vec3(buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble()), buffer.m_130242_(), buffer.m_130136_(64), buffer.readInt()), (message, context) -> {
            NetworkEvent.Context event = context.get();
            event.enqueueWork(() -> {
                if (cueReceiver != null) cueReceiver.accept(message);
            });
            event.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void sync(ServerPlayer p) {
        ModNetwork.toPlayer(WeaponFxNetwork.channel(), p,
                new Progress(HebeSystem.progress(p), 17));
    }

    public static void cue(ServerPlayer player, String effect, int color) {
        // The cue records the player's current dimension, position and entity id at the moment of
        // sending.
        ModNetwork.trackingAndSelf(WeaponFxNetwork.channel(), player,
                new Cue(player.m_9236_().m_46472_().m_135782_(), player.m_20182_(),
                        player.m_19879_(), effect, color));
    }
}
