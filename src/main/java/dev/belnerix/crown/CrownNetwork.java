/*
 * Carries each player's CrownState.View from server to client and keeps the latest one received on
 * the client in a static field. The server pushes views through sync. The client handler stores
 * the packet on the game thread, and view() reads it back so client code such as tooltips sees
 * server-computed numbers. Only one view is held, tagged with the UUID of the player it belongs
 * to.
 */
package dev.belnerix.crown;

import dev.belnerix.network.ModNetwork;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CrownNetwork {
    private static final SimpleChannel CHANNEL = ModNetwork.channel("seeker_crown", "2");
    /**
     * Client-side copy of the most recent packet. It is null until the first one arrives and is
     * replaced whole on each arrival.
     */
    private static Packet display;

    public static void init() {
        // Message id 0, client-bound only. The assignment is enqueued so display is written on the
        // game thread, not the network thread.
        CHANNEL.registerMessage(0, Packet.class, Packet::write, Packet::read, (p, c) -> {
            NetworkEvent.Context ctx = c.get();
            ctx.enqueueWork(() -> display = p);
            ctx.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void sync(ServerPlayer p, CrownState.View view) {
        // Tags the view with the player's UUID from m_20148_, so view() can check that it belongs
        // to the asking player.
        ModNetwork.toPlayer(CHANNEL, p, new Packet(p.m_20148_(), view));
    }

    // Server players compute the view directly; clients use the last synced view for their own player.
    public static CrownState.View view(Player p) {
        if (p instanceof ServerPlayer) return CrownState.view(((ServerPlayer) p));
        // The fallback is all zeros with -1 weapon levels, meaning no lent weapon as in
        // CrownState.level. It is used for a null player, before any packet, or when the stored
        // view belongs to someone else.
        return p != null && display != null && display.player.equals(p.m_20148_()) ? display.value :
                new CrownState.View(0, 0, 0, 0, 0,
                        false, 0, -1, -1, -1,
                        false);
    }

    private CrownNetwork() {}

    private record Packet(UUID player, CrownState.View value) {
        /**
         * Each write must line up with the read in the same position in read(). counter travels as
         * one byte and is read back unsigned, so only 0 to 255 arrive unchanged.
         */
        static void write(Packet p, FriendlyByteBuf b) {
            CrownState.View v = p.value;
            b.m_130077_(p.player);
            b.m_130130_(v.acquired());
            b.m_130130_(v.forges());
            b.writeDouble(v.health());
            b.m_130130_(v.luck());
            b.writeByte(v.counter());
            b.writeBoolean(v.ready());
            b.m_130130_(v.carried());
            b.writeInt(v.spear());
            b.writeInt(v.bow());
            b.writeInt(v.ares());
            b.writeBoolean(v.maxReduction());
        }

        static Packet read(FriendlyByteBuf b) {
            // Java evaluates constructor arguments left to right, so the reads consume the buffer
            // in the order write() produced.
            return new Packet(b.m_130259_(),
                    new CrownState.View(b.m_130242_(), b.m_130242_(), b.readDouble(),
                            b.m_130242_(), b.readUnsignedByte(), b.readBoolean(),
                            b.m_130242_(), b.readInt(), b.readInt(),
                            b.readInt(), b.readBoolean()));
        }
    }
}
