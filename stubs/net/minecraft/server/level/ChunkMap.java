// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: the server chunk map: tracks which entities are sent to which players.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.simple.SimpleChannel;

public class ChunkMap {
    final ServerLevel f_140133_;
    private final Int2ObjectMap<TrackedEntity> f_140150_ = new Int2ObjectOpenHashMap<>();
    /** Vanilla packets sent to tracking players, kept for inspection (mod channel packets are delivered). */
    public final List<Packet<?>> sent = new ArrayList<>();

    public ChunkMap(ServerLevel level) { this.f_140133_ = level; }

    /** Delivers a packet to a client: a mod channel packet is handled in-process, anything else is recorded. */
    void deliver(Packet<?> packet) {
        if (packet instanceof SimpleChannel.ChannelPacket<?> channel) channel.handle();
        else sent.add(packet);
    }

    protected void addEntity(Entity entity) {
        if (f_140150_.containsKey(entity.m_19879_())) return;
        TrackedEntity tracked = new TrackedEntity(entity);
        f_140150_.put(entity.m_19879_(), tracked);
        tracked.updatePlayers(f_140133_.m_6907_());
        if (entity instanceof ServerPlayer player)
            for (TrackedEntity other : f_140150_.values()) if (other != tracked) other.updatePlayer(player);
    }
    protected void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) for (TrackedEntity t : f_140150_.values()) t.removePlayer(player);
        TrackedEntity tracked = f_140150_.remove(entity.m_19879_());
        if (tracked != null) for (ServerPlayer player : new ArrayList<>(tracked.f_140475_)) tracked.removePlayer(player);
    }

    /** The server's default view distance in chunks (server.properties view-distance). */
    private static final int VIEW_DISTANCE = 10;

    /** Chunks each player receives (a square of VIEW_RADIUS around it); entering ones post ChunkWatchEvent.Watch. */
    private static final int VIEW_RADIUS = 2;
    private final Map<ServerPlayer, Long> playerChunk = new HashMap<>();

    /** Sends tracked entities' changes (motion) to their trackers, and the chunks players newly see. */
    void tick() {
        for (TrackedEntity t : new ArrayList<>(f_140150_.values())) {
            t.updatePlayers(f_140133_.m_6907_());
            t.f_140471_.sendChanges();
        }
        playerChunk.keySet().retainAll(f_140133_.m_6907_());
        for (ServerPlayer player : new ArrayList<>(f_140133_.m_6907_())) {
            ChunkPos now = new ChunkPos(player.m_20183_());
            Long before = playerChunk.put(player, now.m_45588_());
            if (before != null && before == now.m_45588_()) continue;
            ChunkPos old = before == null ? null : new ChunkPos(before);
            for (int dx = -VIEW_RADIUS; dx <= VIEW_RADIUS; dx++) for (int dz = -VIEW_RADIUS; dz <= VIEW_RADIUS; dz++) {
                int x = now.f_45578_ + dx, z = now.f_45579_ + dz;
                if (old != null && Math.abs(x - old.f_45578_) <= VIEW_RADIUS && Math.abs(z - old.f_45579_) <= VIEW_RADIUS) continue;
                MinecraftForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, new ChunkPos(x, z), f_140133_));
            }
        }
    }

    public class TrackedEntity {
        final ServerEntity f_140471_;
        private final Entity f_140472_;
        /** The players that see the entity now. */
        final java.util.Set<ServerPlayer> f_140475_ = new java.util.LinkedHashSet<>();
        TrackedEntity(Entity entity) { this.f_140472_ = entity; this.f_140471_ = new ServerEntity(entity, ChunkMap.this::deliver); }

        void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : new ArrayList<>(players)) updatePlayer(player);
            for (ServerPlayer player : new ArrayList<>(f_140475_)) if (!players.contains(player)) removePlayer(player);
        }

        /** A player within the entity's tracking range (its type's range, capped by the view distance, measured flat) sees it. */
        void updatePlayer(ServerPlayer player) {
            if (player == f_140472_) return;
            double range = Math.min(f_140472_.m_6095_().m_20681_() * 16, (VIEW_DISTANCE - 1) * 16);
            double dx = player.m_20185_() - f_140472_.m_20185_(), dz = player.m_20189_() - f_140472_.m_20189_();
            if (dx * dx + dz * dz <= range * range && !player.m_213877_()) {
                if (f_140475_.add(player)) {
                    f_140471_.sendPairingData(player, ChunkMap.this::deliver);
                    f_140472_.m_6457_(player);
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, f_140472_));
                }
            } else removePlayer(player);
        }

        void removePlayer(ServerPlayer player) {
            if (f_140475_.remove(player)) f_140472_.m_6452_(player);
        }
    }
}
