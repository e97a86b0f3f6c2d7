/*
 * Sends a player, from the server, one Status message with their UUID and the ticks left on their
 * mirror cooldown, over a channel whose version must equal "1" on both sides. init registers the
 * message and must run before send; the client hands each received status to MirrorCooldownView on
 * the main thread.
 */
package dev.belnerix.mirror;

import dev.belnerix.mirror.client.MirrorCooldownView;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Tells a player how long their mirror cooldown still runs. */
public final class MirrorNetwork {
    /** The field order is the wire order. */
    public record Status(UUID owner, int ticks) {
        /**
         * read must mirror write exactly; changing one without the other misreads every message.
         */
        static void write(Status s, FriendlyByteBuf b) { b.m_130077_(s.owner); b.m_130130_(s.ticks); }
        static Status read(FriendlyByteBuf b) { return new Status(b.m_130259_(), b.m_130242_()); }
    }
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("belnerix", "mirror_cooldown"), () -> "1", "1"::equals, "1"::equals);

    public static void init() {
        // Discriminator 0 is this channel's only message; DistExecutor keeps the client-only view
        // call off a dedicated server, and the packet is marked handled either way.
        CHANNEL.messageBuilder(Status.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(Status::write).decoder(Status::read)
            .consumerMainThread((s, c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MirrorCooldownView.receive(s));
            c.get().setPacketHandled(true); }).add();
    }

    public static void send(ServerPlayer p) {
        // The remaining time is capped at Integer.MAX_VALUE before the int cast, so a larger value
        // is sent as that maximum instead of wrapping.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
            new Status(p.m_20148_(), (int) Math.min(Integer.MAX_VALUE, MirrorCooldowns.get(p.f_8924_).remaining(p))));
    }

    private MirrorNetwork() {}
}
