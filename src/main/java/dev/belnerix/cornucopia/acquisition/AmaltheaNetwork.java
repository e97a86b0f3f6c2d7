/*
 * Sends a goat's ritual progress to clients over the amalthea channel. init registers State as
 * client-bound message 0. send takes a snapshot of the goat through AmaltheaRitual's accessors and
 * targets either every player tracking the goat or one player. On the client, each decoded State
 * is handed to AmaltheaClient.receive.
 */
package dev.belnerix.cornucopia.acquisition;

import dev.belnerix.cornucopia.acquisition.client.AmaltheaClient;
import dev.belnerix.network.ModNetwork;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class AmaltheaNetwork {
    private static final SimpleChannel CHANNEL = ModNetwork.channel("amalthea", "1");
    /**
     * age carries the ritual's Ticks value; origin is the stored rise origin while the ritual
     * runs, and otherwise the goat's m_20182_.
     */
    public record State(int entity, UUID uuid, int count, boolean started, int age, Vec3 origin) {
        void write(FriendlyByteBuf b) { b.m_130130_(entity); b.m_130077_(uuid); b.m_130130_(count); b.writeBoolean(started); b.m_130130_(age); b.writeDouble(origin.f_82479_); b.writeDouble(origin.f_82480_); b.writeDouble(origin.f_82481_); }
        /**
         * Arguments are evaluated left to right, so fields are read in exactly the order write
         * emits them; a change to one method must be mirrored in the other.
         */
        static State read(FriendlyByteBuf b) { return new State(b.m_130242_(), b.m_130259_(), b.m_130242_(), b.readBoolean(), b.m_130242_(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble())); }
    }
    /**
     * The handler reaches AmaltheaClient only on the client dist, and the packet is marked handled
     * either way.
     */
    public static void init() { CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(State::write).decoder(State::read).consumerMainThread((m,c)->{ DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AmaltheaClient.receive(m)); c.get().setPacketHandled(true); }).add(); }
    private static State state(Goat g) { CompoundTag n = AmaltheaRitual.state(g); return new State(g.m_19879_(), g.m_20148_(), AmaltheaRitual.count(g), AmaltheaRitual.active(g), n.m_128451_("Ticks"), AmaltheaRitual.active(g) ? new Vec3(n.m_128459_("X"), n.m_128459_("Y"), n.m_128459_("Z")) : g.m_20182_()); }
    public static void send(Goat g) { CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> g), state(g)); }
    public static void send(Goat g, ServerPlayer p) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), state(g)); }
    private AmaltheaNetwork() {}
}
