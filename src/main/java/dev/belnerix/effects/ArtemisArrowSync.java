/*
 * Carries Artemis arrow state from server to clients over WeaponFxNetwork's channel. Motion holds
 * an arrow's id, UUID, position and velocity. Impact adds a hit point, a direction, a style, a hit
 * flag, a target and a tick. init must register both messages before any are sent, and bind
 * installs the client consumers that get decoded messages on the main thread.
 */
package dev.belnerix.effects;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Syncs Artemis arrow motion and impacts to clients. */
public final class ArtemisArrowSync {
    /**
     * Static and shared. Until bind runs these stay null and received messages are dropped.
     */
    private static Consumer<Motion> motionReceiver;
    private static Consumer<Impact> impactReceiver;

    /**
     * An arrow counts only when the "Version" value of its "belnerix:ArtemisShot" persistent entry
     * equals 1.
     */
    public static boolean owns(Entity entity) {
        return entity instanceof AbstractArrow
                && entity.getPersistentData().m_128469_("belnerix:ArtemisShot").m_128451_("Version") == 1;
    }

    public static void init() {
        // Ids 20 and 21 must stay unique on this channel. Both messages are registered for the
        // client direction only.
        WeaponFxNetwork.channel().registerMessage(20, Motion.class, Motion::encode, Motion::decode,
                ArtemisArrowSync::receiveMotion, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        WeaponFxNetwork.channel().registerMessage(21, Impact.class, Impact::encode, Impact::decode,
                ArtemisArrowSync::receiveImpact, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Each call replaces both consumers, so only the last binding receives messages.
     */
    public static void bind(Consumer<Motion> motion, Consumer<Impact> impact) {
        motionReceiver = motion;
        impactReceiver = impact;
    }

    /**
     * Wraps a Motion as a vanilla packet so it can be sent wherever a game packet is expected.
     */
    public static Packet<ClientGamePacketListener> packet(Entity arrow) {
        return WeaponFxNetwork.channel().toVanillaPacket(new Motion(arrow.m_19879_(), arrow.m_20148_(), arrow.m_20182_(), arrow.m_20184_()), NetworkDirection.PLAY_TO_CLIENT);
    }

    public static void impact(AbstractArrow arrow, Vec3 point, boolean entityHit, int target) {
        // No Impact is sent when the level's f_46443_ flag is set, when the arrow isn't owned, or
        // when its moon style is 0.
        if (arrow.m_9236_().f_46443_ || !owns(arrow) || ((ArrowVfxDataAccess) arrow).belnerix$moonStyle() == 0) {
            return;
        }
        // Goes only to clients tracking this arrow.
        WeaponFxNetwork.channel().send(PacketDistributor.TRACKING_ENTITY.with(() -> arrow),
                new Impact(arrow.m_19879_(), arrow.m_20148_(), point, arrow.m_20184_().m_82541_(), ((ArrowVfxDataAccess) arrow).belnerix$moonStyle(), entityHit, target, arrow.m_9236_().m_46467_()));
    }

    private static void receiveMotion(Motion message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The consumer runs on the queued main-thread task, and the packet is marked handled right
        // away, before that task runs.
        context.enqueueWork(() -> {
            if (motionReceiver != null) {
                motionReceiver.accept(message);
            }
        });
        context.setPacketHandled(true);
    }

    private static void receiveImpact(Impact message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            if (impactReceiver != null) {
                impactReceiver.accept(message);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Writes x, y, z as three doubles (24 bytes); the reader below must take them in the same
     * order.
     */
    private static void vector(FriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.f_82479_);
        buf.writeDouble(vec.f_82480_);
        buf.writeDouble(vec.f_82481_);
    }

    private static Vec3 vector(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public record Motion(int id, UUID uuid, Vec3 position, Vec3 velocity) {
        static void encode(Motion message, FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so decode reads the fields in
            // exactly the order encode writes them.
            buf.m_130130_(message.id);
            buf.m_130077_(message.uuid);
            vector(buf, message.position);
            vector(buf, message.velocity);
        }

        static Motion decode(FriendlyByteBuf buf) {
            return new Motion(buf.m_130242_(), buf.m_130259_(), vector(buf), vector(buf));
        }
    }

    public record Impact(int id, UUID uuid, Vec3 point, Vec3 direction, int style, boolean entityHit, int target, long tick) {
        static void encode(Impact message, FriendlyByteBuf buf) {
            buf.m_130130_(message.id);
            buf.m_130077_(message.uuid);
            vector(buf, message.point);
            vector(buf, message.direction);
            // Style is written as one byte and read unsigned, so only 0 to 255 survive. For
            // example, 300 arrives as 44.
            buf.writeByte(message.style);
            buf.writeBoolean(message.entityHit);
            buf.writeInt(message.target);
            buf.writeLong(message.tick);
        }

        static Impact decode(FriendlyByteBuf buf) {
            return new Impact(buf.m_130242_(), buf.m_130259_(), vector(buf), vector(buf), buf.readUnsignedByte(), buf.readBoolean(), buf.readInt(), buf.readLong());
        }
    }

    private ArtemisArrowSync() {
    }
}
