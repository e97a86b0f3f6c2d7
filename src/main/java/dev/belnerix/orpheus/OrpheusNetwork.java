/*
 * Carries server-side effect cues to clients over one channel and hands each one to
 * OrpheusClient.receive on the client main thread. A Cue is written and read field by field in a
 * fixed order: dimension, kind, duration, position and value. init must register the message
 * before send or near is used. send stamps each cue with the target player's current dimension,
 * and the client uses that stamp to ignore cues meant for another level.
 */
package dev.belnerix.orpheus;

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

public final class OrpheusNetwork {
    public record Cue(ResourceLocation dimension, String kind, int duration, Vec3 position, float value) {
        /**
         * Fields must be read in exactly the order write emits them, or every later field is
         * misread. The kind string is read with a cap of 40.
         */
        static Cue read(FriendlyByteBuf b) { return new Cue(b.m_130281_(), b.m_130136_(40), b.m_130242_(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat()); }
        void write(FriendlyByteBuf b) { b.m_130085_(dimension); b.m_130070_(kind); b.m_130130_(duration); b.writeDouble(position.f_82479_); b.writeDouble(position.f_82480_); b.writeDouble(position.f_82481_); b.writeFloat(value); }
    }
    /**
     * Both sides report version "1" and accept only "1", so a peer with any other version string
     * is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("belnerix", "orpheus"), () -> "1", "1"::equals, "1"::equals);
    /**
     * The message uses id 0 and is client-bound only. DistExecutor keeps the client-only receive
     * call from running on a dedicated server.
     */
    public static void init() { CHANNEL.messageBuilder(Cue.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(Cue::write).decoder(Cue::read).consumerMainThread((m, c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> OrpheusClient.receive(m)); c.get().setPacketHandled(true); }).add(); }
    public static void send(ServerPlayer p, String k, int ticks, Vec3 pos, float value) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Cue(p.m_9236_().m_46472_().m_135782_(), k, ticks, pos, value)); }
    // only players within 64 blocks of the cue
    public static void near(ServerLevel l, String k, int ticks, Vec3 pos, float value) { for (ServerPlayer p : l.m_6907_()) if (p.m_20182_().m_82557_(pos) < 4096) send(p, k, ticks, pos, value); }
}
