/*
 * Broadcasts Talos combat cues from the server to nearby clients. cue stamps each Cue with the
 * level's dimension, the owner's entity id, a rising sequence number and the game time, then sends
 * it separately to every player within 128 blocks; init registers the codec and a client handler
 * that passes each Cue to TalosPhoton.receive.
 */
package dev.belnerix.talos;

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

/** Server-to-client combat cues for players within 128 blocks of a Talos. */
public final class TalosNetwork {

    /**
     * Both sides must report protocol version "1", or the connection is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("belnerix", "talos_combat"),
            () -> "1", "1"::equals, "1"::equals);
    /**
     * One counter is shared by every Talos in every level; the first cue carries 1.
     */
    private static long sequence;

    public record Cue(ResourceLocation dimension, int owner, int kind, long sequence, long tick, Vec3 point, Vec3 end) {
        static Cue read(FriendlyByteBuf b) {
            // Fields are read in the same order that write puts them.
            return new Cue(b.m_130281_(), b.m_130242_(), b.m_130242_(), b.readLong(), b.readLong(), vec(b), vec(b));
        }
        static Vec3 vec(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
        void write(FriendlyByteBuf b) {
            b.m_130085_(dimension); b.m_130130_(owner); b.m_130130_(kind); b.writeLong(sequence); b.writeLong(tick);
            // Each vector goes out as x, y, z doubles, point before end, matching vec.
            for (Vec3 v : new Vec3[]{point, end}) { b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); }
        }
    }

    public static void init() {
        CHANNEL.messageBuilder(Cue.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Cue::write).decoder(Cue::read)
                .consumerMainThread((m, c) -> {
                    // The nested supplier keeps client-only code from loading on a dedicated
                    // server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TalosPhoton.receive(m));
                    c.get().setPacketHandled(true);
                }).add();
    }

    public static void cue(TalosEntity owner, int kind, Vec3 point, Vec3 end) {
        // Nothing is sent from the client side.
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        Cue message = new Cue(level.m_46472_().m_135782_(), owner.m_19879_(), kind, ++sequence, level.m_46467_(), point, end);
        for (ServerPlayer player : level.m_6907_()) {
            // Squared distances avoid a square root; a player exactly 128 blocks away gets
            // nothing.
            if (player.m_20280_(owner) < 128.0 * 128.0) {
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
            }
        }
    }

    private TalosNetwork() {}
}
