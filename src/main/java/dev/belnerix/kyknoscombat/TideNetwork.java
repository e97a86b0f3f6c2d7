/*
 * Sends combat hit and slash events from the server to every client tracking a KyknosFighter, over
 * a versioned Forge SimpleChannel. init registers both message types, each with an encoder and
 * decoder that must agree on field order. hit and slash build records from the fighter and send
 * them. On the client, each decoded record is handed, on the main thread, to whichever consumer
 * was last installed through receiver or slashReceiver.
 */
package dev.belnerix.kyknoscombat;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class TideNetwork {
    public record Hit(int entity, UUID uuid, long serial, Vec3 point, Vec3 direction) {}
    public record Slash(int entity, UUID uuid, int serial, int stage,
                         Vec3 point, Vec3 direction) {}

    /**
     * Both sides must report version "2", but a side without this channel (ABSENT) is also
     * accepted, so a peer lacking it can still connect.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("belnerix", "kyknos_tide"), () -> "2",
            version -> version.equals("2") || version.equals(NetworkRegistry.ABSENT),
            version -> version.equals("2") || version.equals(NetworkRegistry.ABSENT));
    /**
     * The no-op defaults drop packets that arrive before a callback is installed, instead of
     * failing on a null consumer.
     */
    private static Consumer<Hit> receiver = hit -> {};
    private static Consumer<Slash> slashReceiver = slash -> {};
    private static long serial;

    public static void init() {
        // Discriminators 0 and 1 tell the messages apart; the write order here must match the
        // decoder's read order exactly, or every later field is misread.
        CHANNEL.messageBuilder(Hit.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((hit, buf) -> { buf.writeInt(hit.entity); buf.m_130077_(hit.uuid);
                    buf.writeLong(hit.serial); vector(buf, hit.point); vector(buf, hit.direction); })
                .decoder(buf -> new Hit(buf.readInt(), buf.m_130259_(), buf.readLong(),
                        vector(buf), vector(buf)))
                .consumerMainThread((hit, context) -> receiver.accept(hit)).add();
        CHANNEL.messageBuilder(Slash.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((slash, buf) -> {
                    buf.writeInt(slash.entity); buf.m_130077_(slash.uuid);
                    buf.writeInt(slash.serial); buf.writeInt(slash.stage);
                    vector(buf, slash.point); vector(buf, slash.direction);
                })
                .decoder(buf -> new Slash(buf.readInt(), buf.m_130259_(), buf.readInt(),
                        buf.readInt(), vector(buf), vector(buf)))
                .consumerMainThread((slash, context) -> slashReceiver.accept(slash)).add();
    }
    public static void receiver(Consumer<Hit> callback) { receiver = callback; }
    public static void slashReceiver(Consumer<Slash> callback) { slashReceiver = callback; }
    /**
     * The counter is pre-incremented, so the first hit sends 1. It is shared by all fighters and
     * is not synchronized, while slash serials come from the caller instead.
     */
    public static void hit(KyknosFighter boss, Vec3 point, Vec3 direction) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> boss),
                new Hit(boss.m_19879_(), boss.m_20148_(), ++serial, point, direction));
    }

    public static void slash(KyknosFighter boss, int serial, int stage,
                              Vec3 point, Vec3 direction) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> boss),
                new Slash(boss.m_19879_(), boss.m_20148_(), serial, stage, point, direction));
    }

    /**
     * Writes x, y, z as three doubles (24 bytes), which the overload below reads back in the same
     * order.
     */
    private static void vector(FriendlyByteBuf buf, Vec3 vector) {
        buf.writeDouble(vector.f_82479_); buf.writeDouble(vector.f_82480_);
        buf.writeDouble(vector.f_82481_);
    }
    private static Vec3 vector(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
    private TideNetwork() {}
}
