/*
 * Sends one record type from the server to clients over a single channel whose version string must
 * match exactly on both sides. send either filters the level's players by distance or targets one
 * player. On the client, kinds below 6 go to OrionPhoton and every kind goes to OrionEffects; the
 * finale uses kinds 6, 7 and 8.
 */
package dev.belnerix.orion;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class OrionNetwork {
    /**
     * The server and client checks accept only the string "6", so peers with any other version
     * string cannot use the channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("belnerix", "orion_combat"), () -> "6", "6"::equals, "6"::equals);

    public record Event(ResourceLocation dimension, int kind, long id, UUID owner, long tick, Vec3 position, Vec3 velocity, int skill, int age) {
        /**
         * The read order must mirror write field for field: dimension, kind, id, owner, tick,
         * position, velocity, skill and age.
         */
        static Event read(FriendlyByteBuf buf) { return new Event(buf.m_130281_(), buf.m_130242_(), buf.readLong(), buf.m_130259_(), buf.readLong(), v(buf), v(buf), buf.m_130242_(), buf.m_130242_()); }
        static Vec3 v(FriendlyByteBuf buf) { return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()); }
        /**
         * Each vector is written as three doubles, position first and velocity second.
         */
        void write(FriendlyByteBuf buf) { buf.m_130085_(dimension); buf.m_130130_(kind); buf.writeLong(id); buf.m_130077_(owner); buf.writeLong(tick); for (Vec3 v : new Vec3[]{position, velocity}) { buf.writeDouble(v.f_82479_); buf.writeDouble(v.f_82480_); buf.writeDouble(v.f_82481_); } buf.m_130130_(skill); buf.m_130130_(age); }
    }

    public static void init() {
        CHANNEL.messageBuilder(Event.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(Event::write).decoder(Event::read)
                .consumerMainThread((msg, ctx) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> { if (msg.kind() < 6) OrionPhoton.receive(msg); OrionEffects.receive(msg); }); ctx.get().setPacketHandled(true); }).add();
    }

    // Sends to players within 160 blocks of the event position or of its owner.
    public static void send(ServerLevel level, Event e) {
        // 25,600 is 160 squared, compared with the squared distance; when the owner is not found
        // in the level, the owner test reuses the event position.
        for (ServerPlayer p : level.m_6907_()) if (p.m_20182_().m_82557_(e.position) < 25_600 || p.m_20182_().m_82557_(level.m_8791_(e.owner) == null ? e.position : level.m_8791_(e.owner).m_20182_()) < 25_600)
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), e);
    }

    /**
     * Sends to the one player with no range check, so a player who also passes the area filter
     * receives the event twice.
     */
    public static void send(ServerPlayer player, Event e) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), e); }

    private OrionNetwork() {}
}
