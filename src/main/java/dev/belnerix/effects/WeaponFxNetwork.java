/*
 * Owns the weapon_fx channel and sends weapon effect cues from the server to clients near a point.
 * init registers the arrow and bow sync messages and Cue at id 0, so it must run before anything
 * is sent on the channel. broadcast checks each cue's kind, vectors, owner, swing id and flags,
 * normalizes the direction, shows the result to an optional observer and sends it with range 48.
 * On the client, receive passes cues to the consumer set by setClientReceiver inside enqueueWork.
 */
package dev.belnerix.effects;

import dev.belnerix.network.ModNetwork;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public final class WeaponFxNetwork {
    /**
     * Cue kinds; broadcast accepts only values from EX_SLASH to EX_RELEASE.
     */
    public static final int EX_SLASH = 1;
    public static final int SPEAR_THRUST = 2;
    public static final int SPEAR_SWEEP = 3;
    public static final int VOID_IMPACT = 4;
    public static final int EX_SETTLED = 5;
    public static final int EX_RELEASE = 6;
    /**
     * Crit flag bits; a cue with any bit outside CRIT_MASK is dropped by broadcast.
     */
    public static final int FIXED_CRIT = 1;
    public static final int NATIVE_CRIT = 2;
    public static final int CRIT_MASK = FIXED_CRIT | NATIVE_CRIT;

    private static final String PROTOCOL = "1.66.9.rules.1";
    private static final SimpleChannel CHANNEL = ModNetwork.channel("weapon_fx", PROTOCOL);
    private static Consumer<Cue> clientReceiver;
    /**
     * Package-visible hook that sees each accepted cue after normalization, just before it is
     * sent.
     */
    static Consumer<Cue> broadcastObserver;

    private WeaponFxNetwork() {}

    public static SimpleChannel channel() {
        return CHANNEL;
    }

    public static void init() {
        ArtemisArrowSync.init();
        BowVisualSync.init();
        CHANNEL.registerMessage(0, Cue.class, Cue::encode, Cue::decode, WeaponFxNetwork::receive,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void setClientReceiver(Consumer<Cue> receiver) {
        clientReceiver = receiver;
    }

    private static void receive(Cue cue, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            if (clientReceiver != null) clientReceiver.accept(cue);
        });
        ctx.setPacketHandled(true);
    }

    public static void broadcast(ServerLevel level, Vec3 origin, Vec3 direction, int kind) {
        broadcast(level, new Cue(origin, direction, kind));
    }

    public static void broadcast(ServerLevel level, Vec3 origin, Vec3 direction, int kind,
            int ownerEntityId, int swingId, int critFlags) {
        broadcast(level, new Cue(origin, direction, kind, ownerEntityId, swingId, critFlags));
    }

    private static void broadcast(ServerLevel level, Cue cue) {
        // Invalid cues are dropped without notice: kinds outside 1..6, non-finite vectors, owner
        // below -1 (-1 meaning no owner, as in the three-argument Cue), a negative swing id, or
        // unknown crit bits.
        if (cue.kind < EX_SLASH || cue.kind > EX_RELEASE || !finite(cue.origin) ||
                !finite(cue.direction) || cue.ownerEntityId < -1 || cue.swingId < 0 ||
                (cue.critFlags & ~CRIT_MASK) != 0) return;

        // The direction is normalized here, so senders need not pass a unit vector.
        Cue normalized = new Cue(cue.origin, cue.direction.m_82541_(), cue.kind,
            cue.ownerEntityId, cue.swingId, cue.critFlags);
        if (broadcastObserver != null) broadcastObserver.accept(normalized);
        ModNetwork.near(CHANNEL, level, cue.origin, 48.0, normalized);
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_)
            && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_);
    }

    public record Cue(Vec3 origin, Vec3 direction, int kind, int ownerEntityId,
            int swingId, int critFlags) {
        public Cue(Vec3 origin, Vec3 direction, int kind) {
            // Defaults: owner -1, swing id 0 and no crit flags.
            this(origin, direction, kind, -1, 0, 0);
        }

        public boolean fixedCritical() {
            return (critFlags & FIXED_CRIT) != 0;
        }

        public boolean nativeCritical() {
            return (critFlags & NATIVE_CRIT) != 0;
        }

        public boolean critical() {
            return (critFlags & CRIT_MASK) != 0;
        }

        public static void encode(Cue cue, FriendlyByteBuf buffer) {
            buffer.writeDouble(cue.origin.f_82479_);
            buffer.writeDouble(cue.origin.f_82480_);
            buffer.writeDouble(cue.origin.f_82481_);
            // Direction travels as floats while the origin keeps double precision.
            buffer.writeFloat((float) cue.direction.f_82479_);
            buffer.writeFloat((float) cue.direction.f_82480_);
            buffer.writeFloat((float) cue.direction.f_82481_);
            // kind and critFlags travel as one byte each and are read back unsigned; owner and
            // swing id are written with m_130130_ and read with m_130242_.
            buffer.writeByte(cue.kind);
            buffer.m_130130_(cue.ownerEntityId);
            buffer.m_130130_(cue.swingId);
            buffer.writeByte(cue.critFlags);
        }

        public static Cue decode(FriendlyByteBuf buffer) {
            return new Cue(
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                buffer.readUnsignedByte(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.readUnsignedByte());
        }
    }
}
