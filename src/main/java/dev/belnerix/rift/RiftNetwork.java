/*
 * Sends rift state from server to client over its own channel, as one message type that
 * RiftClient.receive handles. ExRift calls send for a single player and all for every player in
 * the list.
 */
package dev.belnerix.rift;

import dev.belnerix.network.ModNetwork;
import dev.belnerix.rift.client.RiftClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RiftNetwork {
    private static final SimpleChannel CHANNEL = ModNetwork.channel("ex_space_fracture", "1");

    /**
     * One snapshot of a rift: its id, level, center, facing normal, size, age, lifetime and
     * outline seed. Zero width and height mark the empty state.
     */
    public record State(long id, ResourceLocation dimension, Vec3 center, Vec3 normal,
        float width, float height, int age, int life, int seed) {
        /**
         * The no-rift state: overworld, origin center, normal (0, 0, 1), and zero size, age, life
         * and seed; only the id varies.
         */
        public static State empty(long id) {
            return new State(id, new ResourceLocation("minecraft", "overworld"),
                Vec3.f_82478_, new Vec3(0, 0, 1), 0.0F, 0.0F, 0, 0, 0);
        }
        static State read(FriendlyByteBuf b) {
            // Fields must be read in the same order write uses. The normal's y is not sent and
            // always arrives as 0.
            return new State(b.readLong(), b.m_130281_(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Vec3(b.readFloat(), 0.0D, b.readFloat()), b.readFloat(), b.readFloat(),
                b.m_130242_(), b.m_130242_(), b.readInt());
        }
        void write(FriendlyByteBuf b) {
            b.writeLong(id); b.m_130085_(dimension);
            b.writeDouble(center.f_82479_); b.writeDouble(center.f_82480_); b.writeDouble(center.f_82481_);
            // Only the normal's x and z are written, as floats.
            b.writeFloat((float) normal.f_82479_); b.writeFloat((float) normal.f_82481_);
            // Age and life use the variable-length int encoding; the seed uses a fixed int.
            b.writeFloat(width); b.writeFloat(height); b.m_130130_(age); b.m_130130_(life); b.writeInt(seed);
        }
    }

    public static void init() {
        // Registers State as message 0, server to client only; handling runs on the client main
        // thread.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(State::write).decoder(State::read).consumerMainThread((s, c) -> {
                // RiftClient is reached only when running on the client.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RiftClient.receive(s));
                c.get().setPacketHandled(true);
            }).add();
    }

    public static void send(ServerPlayer p, State s) { ModNetwork.toPlayer(CHANNEL, p, s); }
    public static void all(MinecraftServer server, State s) {
        // Sends the same state to every player in the list, in any dimension; the dimension is
        // carried inside the state.
        for (var p : server.m_6846_().m_11314_()) send(p, s);
    }

    private RiftNetwork() {}
}
