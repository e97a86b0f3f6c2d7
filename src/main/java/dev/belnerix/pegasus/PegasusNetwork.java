/*
 * Carries pegasus traffic over one SimpleChannel: clients send rider input as message 0, and the
 * server answers with status snapshots as message 1. Input is applied on the server main thread,
 * and only to the pegasus the sender is riding. Status packets reach PegasusClient only on the
 * client side. status(ServerPlayer) builds each snapshot from PegasusLedger and
 * PegasusService.active, and PegasusService calls it from summon, login, respawn, dimension change
 * and the periodic player tick.
 */
package dev.belnerix.pegasus;

import dev.belnerix.network.ModNetwork;
import dev.belnerix.pegasus.client.PegasusClient;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public final class PegasusNetwork {
    private static final SimpleChannel CHANNEL = ModNetwork.channel("pegasus", "2");

    public static void init() {
        CHANNEL.messageBuilder(Input.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Input::write)
                .decoder(Input::read)
                .consumerMainThread((m, c) -> {
                    ServerPlayer p = c.get().getSender();
                    // Input is applied only when the sender's m_20202_() is a PegasusEntity whose
                    // m_19879_() equals the packet's entity. Packets that name any other entity,
                    // or that arrive after the sender has left the pegasus, are dropped but still
                    // marked handled.
                    if (p != null && p.m_20202_() instanceof PegasusEntity h && h.m_19879_() == m.entity())
                        h.input(p, m.forward(), m.strafe(), m.yaw(), m.pitch(), m.up(), m.sprint());
                    c.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Status.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Status::write)
                .decoder(Status::read)
                .consumerMainThread((m, c) -> {
                    // The nested supplier keeps PegasusClient from being referenced on a dedicated
                    // server. On the client, the decoded snapshot goes to PegasusClient.status.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PegasusClient.status(m));
                    c.get().setPacketHandled(true);
                }).add();
    }

    public static void input(Input input) {
        ModNetwork.toServer(CHANNEL, input);
    }

    public static void status(ServerPlayer p) {
        PegasusLedger ledger = PegasusLedger.get(p.f_8924_);
        PegasusLedger.Entry entry = ledger.entry(p.m_20148_());
        PegasusEntity h = PegasusService.active(p);
        int remaining = ledger.remaining(p);
        // Cooldown is 0 with no active pegasus and -1 when the entry's expires is 0. Otherwise it
        // is the ticks left, floored at 0: expires 1500 with now 1200 gives 300, and expires 1100
        // gives 0.
        int cooldown = h == null ? 0 : entry.expires == 0L
                ? -1
                : (int)Math.max(0L, entry.expires - ledger.now(p.f_8924_));
        int heroic = ledger.heroicRemaining(p);
        ModNetwork.toPlayer(CHANNEL, p, new Status(p.m_20148_(), remaining, h == null ? -1 : h.m_19879_(), cooldown, heroic));
    }

    public record Input(int entity, float forward, float strafe, float yaw, float pitch, boolean up, boolean sprint) {
        static Input read(FriendlyByteBuf b) {
            return new Input(
                    b.m_130242_(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readBoolean(), b.readBoolean());
        }

        /**
         * Fields are written in exactly the order read consumes them. Reordering one side without
         * the other misaligns every later field.
         */
        void write(FriendlyByteBuf b) {
            b.m_130130_(entity); b.writeFloat(forward); b.writeFloat(strafe); b.writeFloat(yaw);
            b.writeFloat(pitch); b.writeBoolean(up); b.writeBoolean(sprint);
        }
    }

    public record Status(UUID owner, int cooldown, int entity, int remaining, int heroic) {
        static Status read(FriendlyByteBuf b) {
            return new Status(b.m_130259_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_());
        }

        void write(FriendlyByteBuf b) {
            b.m_130077_(owner); b.m_130130_(cooldown); b.m_130130_(entity);
            b.m_130130_(remaining); b.m_130130_(heroic);
        }
    }

    private PegasusNetwork() {
    }
}
