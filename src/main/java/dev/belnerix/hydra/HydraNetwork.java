/*
 * Carries two client-bound messages on one channel. Cue is an effect event holding an owner entity
 * id, kind, id, level tick, point and velocity; Marsh is a tag with a reason code for one player.
 * init registers both message types, so it has to run before anything is sent. cue and relicCue
 * build one Cue per call and send it to each nearby player in the level. On the client each Cue
 * goes to HydraPhoton and each Marsh goes to MarshHud.
 */
package dev.belnerix.hydra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class HydraNetwork {
    /**
     * Values for Cue.kind; the codec writes kind as a plain int and never checks it against these.
     */
    public static final int FLIGHT = 0, IMPACT = 1, CANCEL = 2, BITE_HIT = 3, HURT = 4, BURST = 5, CLOUD = 6, CLOUD_END = 7, BURST_GROUND = 8;
    /**
     * The version string "5" is both advertised and the only one accepted on either side, so a
     * peer with a different string is refused this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("belnerix", "hydra"), () -> "5", "5"::equals, "5"::equals);
    /**
     * sent grows by one per player packet in cue and relicCue, and received grows per Cue handled
     * on the client; Marsh traffic is counted by neither.
     */
    public static long sent, received;
    /** Effect cue sent to clients near a Hydra or an impact point. */
    public record Cue(ResourceLocation dimension, int owner, int kind, long id, long tick, Vec3 point, Vec3 velocity) {
        /**
         * read must consume fields in the same order and types that write emits them; changing one
         * without the other shifts every later field.
         */
        static Cue read(FriendlyByteBuf b) { return new Cue(b.m_130281_(), b.m_130242_(), b.m_130242_(), b.readLong(), b.readLong(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble())); }
        void write(FriendlyByteBuf b) { b.m_130085_(dimension); b.m_130130_(owner); b.m_130130_(kind); b.writeLong(id); b.writeLong(tick); b.writeDouble(point.f_82479_); b.writeDouble(point.f_82480_); b.writeDouble(point.f_82481_); b.writeDouble(velocity.f_82479_); b.writeDouble(velocity.f_82480_); b.writeDouble(velocity.f_82481_); }
    }
    public record Marsh(ResourceLocation dimension, CompoundTag state, int reason) {
        static Marsh read(FriendlyByteBuf b) { return new Marsh(b.m_130281_(), b.m_130260_(), b.m_130242_()); }
        void write(FriendlyByteBuf b) { b.m_130085_(dimension); b.m_130079_(state); b.m_130130_(reason); }
    }
    private HydraNetwork() {}
    /**
     * The dimension comes from the player's current level, and reason is passed through unread.
     */
    public static void marsh(ServerPlayer p, CompoundTag state, int reason) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
            new Marsh(p.m_9236_().m_46472_().m_135782_(), state.m_6426_(), reason)); }
    public static void init() {
        // Marsh uses discriminator 1 and Cue uses 0, and these ids travel on the wire, so both
        // sides must register the same pairs. The DistExecutor guard runs the client handlers only
        // on the client, and the packet is marked handled either way.
        CHANNEL.messageBuilder(Marsh.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder(Marsh::write).decoder(Marsh::read)
            .consumerMainThread((m, c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MarshHud.accept(m)); c.get().setPacketHandled(true); }).add();
        CHANNEL.messageBuilder(Cue.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(Cue::write).decoder(Cue::read)
            .consumerMainThread((m, c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> { received++; HydraPhoton.accept(m); }); c.get().setPacketHandled(true); }).add();
    }
    /**
     * Sends nothing when the owner's level is not a ServerLevel; the tick is stamped from the
     * level at send time.
     */
    public static void cue(HydraEntity owner, int kind, Vec3 p, Vec3 v, long id) { if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        Cue cue = new Cue(level.m_46472_().m_135782_(), owner.m_19879_(), kind, id, level.m_46467_(), p, v);
        // A player passes if either comparison holds, and the || means a player who meets both
        // still gets a single packet.
        for (ServerPlayer player : level.m_6907_()) if (player.m_20280_(owner) < 5_184 || player.m_20238_(p) < 2_304) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), cue); sent++; } }
    /** Sends a cue owned by the given entity to players near the point. */
    public static void relicCue(LivingEntity target, int kind, Vec3 p, Vec3 v, long id) { if (!(target.m_9236_() instanceof ServerLevel level)) return;
        // The target's entity id fills the owner slot, so a Cue's owner need not be a HydraEntity.
        Cue cue = new Cue(level.m_46472_().m_135782_(), target.m_19879_(), kind, id, level.m_46467_(), p, v);
        // Unlike cue, this tests only the distance to the point, not the distance to the target.
        for (ServerPlayer player : level.m_6907_()) if (player.m_20238_(p) < 2_304) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), cue); sent++; } }
}
