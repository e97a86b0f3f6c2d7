/*
 * Defines one server-to-client message that carries a trial site's state, and three server-side
 * ways to fill and deliver it. init registers the message's encoder, decoder and client handler on
 * the channel, so it must run before any send. personal sends one player their own account state.
 * broadcast sends an active run's state to the owner and to players within 320 blocks of the site.
 * clear sends a reset to every player in the same dimension. On the client, each decoded snapshot
 * goes to PeireneClient.snapshot.
 */
package dev.belnerix.pegasus.trial;

import dev.belnerix.network.ModNetwork;
import dev.belnerix.pegasus.client.PeireneClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class PeireneNetwork {
    private static final SimpleChannel CHANNEL = ModNetwork.channel("peirene", "2");

    /**
     * Field order here, in read and in write must stay identical, because the buffer carries no
     * field names.
     */
    public record Snapshot(UUID site, UUID owner, UUID trial, BlockPos origin, int rotation, int offerings, int index,
                           int remaining, int ringRemaining, int ringSerial, int phase, List<TrialRing> rings,
                           boolean personal) {
        static Snapshot read(FriendlyByteBuf buf) {
            UUID site = buf.m_130259_();
            UUID owner = buf.m_130259_();
            // A leading boolean marks whether a trial id follows, since personal and clear pass
            // null for it.
            UUID trial = buf.readBoolean() ? buf.m_130259_() : null;
            BlockPos origin = buf.m_130135_();
            int rotation = buf.m_130242_();
            int offerings = buf.m_130242_();
            int index = buf.m_130242_();
            int remaining = buf.m_130242_();
            int ringRemaining = buf.m_130242_();
            int ringSerial = buf.m_130242_();
            int phase = buf.m_130242_();
            int count = buf.m_130242_();
            // Rejects any count outside 0..1 before reading ring data. Every sender in this class
            // builds at most one ring, so a larger count means a malformed packet.
            if (count < 0 || count > 1) throw new IllegalArgumentException("Invalid ring count");
            List<TrialRing> rings = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                rings.add(new TrialRing(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                        new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readDouble()));
            }
            // List.copyOf makes the ring list unmodifiable. The personal flag is read last,
            // matching the last write.
            return new Snapshot(site, owner, trial, origin, rotation, offerings, index, remaining,
                    ringRemaining, ringSerial, phase, List.copyOf(rings), buf.readBoolean());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130077_(site);
            buf.m_130077_(owner);
            buf.writeBoolean(trial != null);
            if (trial != null) buf.m_130077_(trial);
            buf.m_130064_(origin);
            buf.m_130130_(rotation);
            buf.m_130130_(offerings);
            buf.m_130130_(index);
            buf.m_130130_(remaining);
            buf.m_130130_(ringRemaining);
            buf.m_130130_(ringSerial);
            buf.m_130130_(phase);
            // The size is written before the rings so read knows how many seven-double groups to
            // consume: three for the center, three for the normal and one for the radius.
            buf.m_130130_(rings.size());
            for (TrialRing ring : rings) {
                buf.writeDouble(ring.center().f_82479_);
                buf.writeDouble(ring.center().f_82480_);
                buf.writeDouble(ring.center().f_82481_);
                buf.writeDouble(ring.normal().f_82479_);
                buf.writeDouble(ring.normal().f_82480_);
                buf.writeDouble(ring.normal().f_82481_);
                buf.writeDouble(ring.radius());
            }
            buf.writeBoolean(personal);
        }
    }

    public static void init() {
        CHANNEL.messageBuilder(Snapshot.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Snapshot::write).decoder(Snapshot::read).consumerMainThread((message, context) -> {
                    // DistExecutor only runs the lambda on a client dist, so PeireneClient is
                    // never loaded on a dedicated server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PeireneClient.snapshot(message));
                    context.get().setPacketHandled(true);
                }).add();
    }

    private static void send(ServerPlayer player, Snapshot snapshot) {
        ModNetwork.toPlayer(CHANNEL, player, snapshot);
    }

    public static void personal(ServerPlayer player, PeireneData.Site site) {
        PeireneData.Account account = PeireneData.get(player.f_8924_).account(player.m_20148_());
        // Offerings carry the site's offering mask. The remaining slot is 1 only when the account
        // holds a permit for this same site. Phase is 5 for a completed account and 0 otherwise.
        send(player, new Snapshot(site.id, player.m_20148_(), null, site.origin, site.rotation.ordinal(),
                account.offering(site.id).mask, 0, account.permit != null && site.id.equals(account.readySite) ? 1 : 0,
                0, 0, account.completed ? 5 : 0, List.of(), true));
    }

    public static void broadcast(MinecraftServer server, PeireneData.Site site,
                                 PeireneData.Account account, UUID owner) {
        PeireneData.Run run = account.run;
        // No run means nothing to show, so no packet is built.
        if (run == null) return;
        // The phase is shifted by one, so a run always sends 1 or more. That keeps it apart from
        // the 0 and 5 sent by personal and the 4 sent by clear. Remaining time is clamped at zero;
        // for example, elapsed 1250 gives max(0, -50) = 0. Ring time counts down from 120.
        Snapshot s = new Snapshot(site.id, owner, run.id, site.origin, site.rotation.ordinal(), 0, run.passed,
                Math.max(0, 1200 - run.elapsed),
                run.activeRing == null ? 0 : Math.max(0, 10 * 12 - run.ringAge),
                run.ringSerial, run.phase.ordinal() + 1,
                run.activeRing == null ? List.of() : List.of(run.activeRing), false);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Squared distances are compared, so 320D * 320D = 102400 avoids a square root. The
            // owner always receives the packet while in that dimension, whatever the distance.
            if (player.m_284548_().m_46472_().equals(Level.f_46428_)
                    && (owner.equals(player.m_20148_()) || player.m_20182_().m_82557_(
                    Vec3.m_82512_(site.origin)) < 320D * 320D)) send(player, s);
        }
    }

    public static void clear(MinecraftServer server, PeireneData.Site site, UUID owner) {
        // A null trial, index 10, phase 4 and no rings signal a reset. Every player in the
        // dimension receives it, with no distance filter.
        Snapshot s = new Snapshot(site.id, owner, null, site.origin, site.rotation.ordinal(), 0, 10, 0, 0, 0, 4,
                List.of(), false);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_284548_().m_46472_().equals(Level.f_46428_)) send(player, s);
        }
    }

    private PeireneNetwork() {
    }
}
