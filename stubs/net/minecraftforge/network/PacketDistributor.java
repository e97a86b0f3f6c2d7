// Stand-in for Forge's net.minecraftforge.network.PacketDistributor: message targets (a player, players tracking an entity/chunk, players near a point, the server).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class PacketDistributor<T> {
    /** How far (in chunks) a player sees and tracks: the default server view distance. */
    static final int VIEW_DISTANCE = 10;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((d, p) -> List.of(p.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((d, e) -> tracking(e.get(), false), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((d, e) -> tracking(e.get(), true), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>((d, c) -> trackingChunk(c.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((d, t) -> near(t.get()), NetworkDirection.PLAY_TO_CLIENT);

    private final BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> targets;
    private final NetworkDirection direction;

    private PacketDistributor(BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> targets, NetworkDirection direction) {
        this.targets = targets;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(direction, () -> targets.apply(this, input)); }

    /** A resolved target: the direction and the players the message goes to. */
    public static final class PacketTarget {
        private final NetworkDirection direction;
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(NetworkDirection direction, Supplier<List<ServerPlayer>> players) {
            this.direction = direction;
            this.players = players;
        }

        public NetworkDirection getDirection() { return direction; }

        public List<ServerPlayer> players() { return players.get(); }
    }

    /** A point in a dimension with a radius (r2 is the radius; it is squared when checking). */
    public static final class TargetPoint {
        private final double x, y, z, r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }
    }

    /**
     * Forge sends to the players the server's entity tracker reports, which depends on each entity
     * type's tracking range. This stub instead takes every player of the level within a fixed
     * square of VIEW_DISTANCE chunks around the entity's chunk, so both the tracking range and the
     * server's view distance are ignored.
     */
    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        if (entity.m_9236_() instanceof ServerLevel level)
            for (ServerPlayer p : level.m_6907_())
                if (p != entity && withinView(p, entity.m_146902_().f_45578_, entity.m_146902_().f_45579_)) out.add(p);
        if (self && entity instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    /**
     * Forge asks the chunk map which players are watching this chunk; this stub uses the same
     * fixed square of chunks as tracking does.
     */
    private static List<ServerPlayer> trackingChunk(LevelChunk chunk) {
        List<ServerPlayer> out = new ArrayList<>();
        if (chunk.m_62953_() instanceof ServerLevel level)
            for (ServerPlayer p : level.m_6907_())
                if (withinView(p, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)) out.add(p);
        return out;
    }

    private static List<ServerPlayer> near(TargetPoint t) {
        List<ServerPlayer> out = new ArrayList<>();
        var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(t.dim);
        if (level == null) return out;
        for (ServerPlayer p : level.m_6907_()) {
            double dx = t.x - p.m_20185_(), dy = t.y - p.m_20186_(), dz = t.z - p.m_20189_();
            if (dx * dx + dy * dy + dz * dz < t.r2 * t.r2) out.add(p);
        }
        return out;
    }

    private static boolean withinView(ServerPlayer p, int chunkX, int chunkZ) {
        return Math.abs(p.m_146902_().f_45578_ - chunkX) <= VIEW_DISTANCE && Math.abs(p.m_146902_().f_45579_ - chunkZ) <= VIEW_DISTANCE;
    }
}
