package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Server-to-client cues of the twins: hit effects for TwinsPhoton and limb gusts for TwinsWindClient. */
public final class TwinsNetwork {
    /**
     * Both sides accept only version "1"; change it together with any message layout.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("belnerix", "twins"), () -> "1", v -> "1".equals(v), v -> "1".equals(v));

    private TwinsNetwork() {}

    /**
     * kind 1 marks a dual hit, 2 a true-damage hit and 6 a combo hit; duration is in ticks. entity
     * is the network id of the struck entity, position where it stood.
     */
    public record Cue(ResourceLocation dimension, int entity, int kind, int duration, Vec3 position) {
        static Cue read(FriendlyByteBuf b) { return new Cue(b.m_130281_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), vec(b)); }
        void write(FriendlyByteBuf b) { b.m_130085_(dimension); b.m_130130_(entity); b.m_130130_(kind); b.m_130130_(duration); vec(b, position); }
    }

    /**
     * One swept limb of a brother: from and to are the limb's world points at the start and end of
     * the sweep, radius its reach, leg true for a foot.
     */
    public record Wind(ResourceLocation dimension, int entity, Vec3 from, Vec3 to, double radius, boolean ade, boolean leg) {
        static Wind read(FriendlyByteBuf b) { return new Wind(b.m_130281_(), b.m_130242_(), vec(b), vec(b), b.readDouble(), b.readBoolean(), b.readBoolean()); }
        void write(FriendlyByteBuf b) { b.m_130085_(dimension); b.m_130130_(entity); vec(b, from); vec(b, to); b.writeDouble(radius); b.writeBoolean(ade); b.writeBoolean(leg); }
    }

    private static Vec3 vec(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    private static void vec(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); }

    public static void init() {
        // Discriminators 0 and 1; the nested suppliers keep the client classes off a dedicated server.
        CHANNEL.messageBuilder(Cue.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(Cue::write).decoder(Cue::read).consumerMainThread((m, ctx) -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TwinsPhoton.cue(m));
            ctx.get().setPacketHandled(true);
        }).add();
        CHANNEL.messageBuilder(Wind.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder(Wind::write).decoder(Wind::read).consumerMainThread((m, ctx) -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TwinsWindClient.accept(m));
            ctx.get().setPacketHandled(true);
        }).add();
    }

    /**
     * Sends to players of the same level within 48 blocks of the point, the distance past which
     * both client renderers drop their effects anyway.
     */
    private static void near(ServerLevel level, Vec3 point, Object message) {
        for (ServerPlayer player : level.m_6907_())
            if (player.m_20238_(point) < 48 * 48d) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /** Does nothing off the server. */
    public static void cue(Entity target, int kind, int duration) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        near(level, target.m_20182_(), new Cue(level.m_46472_().m_135782_(), target.m_19879_(), kind, duration, target.m_20182_()));
    }

    /** A combo hit: kind 6, which also flashes the struck player's screen border. */
    public static void comboHit(Entity target) { cue(target, 6, 20); }

    public static void wind(AloEntity self, Vec3 from, Vec3 to, double radius, boolean leg) {
        if (!(self.m_9236_() instanceof ServerLevel level)) return;
        near(level, to, new Wind(level.m_46472_().m_135782_(), self.m_19879_(), from, to, radius, self.isAde(), leg));
    }
}
