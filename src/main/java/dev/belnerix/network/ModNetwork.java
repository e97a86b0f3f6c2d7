/*
 * Wraps Forge SimpleChannel creation and sending so that callers pass a channel and a typed packet
 * instead of building PacketDistributor targets themselves. channel creates the channel once, and
 * each send helper pairs one distributor with the supplier it needs: a player, an entity, a chunk
 * or a point with a radius. toServer instead uses the channel's own sendToServer.
 */
package dev.belnerix.network;

import dev.belnerix.core.ModIds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Small typed helper around Forge SimpleChannel targeting. */
public final class ModNetwork {
    private ModNetwork() {}

    public static SimpleChannel channel(String name, String version) {
        // The same string is the offered version, and version::equals is used for both the client
        // and server acceptance checks. A peer is therefore accepted only if its version string
        // for this channel matches exactly.
        return NetworkRegistry.newSimpleChannel(ModIds.id(name), () -> version, version::equals, version::equals);
    }

    public static <T> void toPlayer(SimpleChannel channel, ServerPlayer player, T packet) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static <T> void tracking(SimpleChannel channel, Entity entity, T packet) {
        // Unlike trackingAndSelf, this target does not include the entity itself, so a player
        // entity does not receive its own update here.
        channel.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), packet);
    }

    /** Sends to everyone tracking the entity and to the entity itself. */
    public static <T> void trackingAndSelf(SimpleChannel channel, Entity entity, T packet) {
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    public static <T> void trackingChunk(SimpleChannel channel, LevelChunk chunk, T packet) {
        channel.send(PacketDistributor.TRACKING_CHUNK.with(() -> chunk), packet);
    }

    public static <T> void near(SimpleChannel channel, ServerLevel level, Vec3 position, double radius, T packet) {
        // Builds the TargetPoint from the vector's three coordinate fields, the given radius and
        // level.m_46472_(), so the packet reaches only players near that point in that level.
        channel.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(position.f_82479_, position.f_82480_, position.f_82481_, radius, level.m_46472_())), packet);
    }

    public static <T> void toServer(SimpleChannel channel, T packet) {
        channel.sendToServer(packet);
    }
}
