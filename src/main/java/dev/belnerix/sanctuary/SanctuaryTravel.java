/*
 * Moves players into and out of the sanctuary level through queued transfer jobs, so the
 * destination chunks can load before anyone is moved. enter, returnHome and recoverIfUnsafe each
 * build an ordered list of destinations and hand it to enqueue. enqueue stores one Pending job per
 * player in PENDING after tickets and chunk loads have been requested around the first
 * destination. tick must run on every server pass: it waits for the chunks, picks a landing point
 * for the current destination and falls through to the next one when no point is found. place then
 * makes the move and checks it, and every finished job adds a Metric to a ring of at most 64
 * entries.
 */
package dev.belnerix.sanctuary;

import dev.belnerix.sanctuary.gateway.GatewayData;
import dev.belnerix.sanctuary.gateway.GatewayService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

public final class SanctuaryTravel {
    /**
     * Chunk ticket type for transfer jobs, keyed by player UUID and compared with UUID::compareTo,
     * created with the value 40 * 16 = 640.
     */
    private static final TicketType<UUID> TRANSFER_TICKET = TicketType.m_9465_(
            "belnerix_sanctuary_transfer", UUID::compareTo, 40 * 16);
    /**
     * Holds at most one job per player; enqueue refuses a second job and caps the map at 32
     * entries.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Oldest metric first; metric() drops the head once 64 entries are held.
     */
    private static final ArrayDeque<Metric> METRICS = new ArrayDeque<>();
    public record Metric(UUID player, boolean entering, boolean success, double milliseconds, String result) {}
    /**
     * Where a player stood before entering, stored in persistent data so the return trip can use
     * it; worldSeed ties a record to one world.
     */
    private record Location(ResourceKey<Level> dimension, Vec3 point, float yaw, float pitch, long worldSeed) {
        static Location capture(ServerPlayer p) {
            return new Location(p.m_9236_().m_46472_(), p.m_20182_(), p.m_146908_(), p.m_146909_(),
                    p.f_8924_.m_129783_().m_7328_());
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Version", 1);
            tag.m_128359_("Dimension", dimension.m_135782_().toString());
            tag.m_128347_("X", point.f_82479_);
            tag.m_128347_("Y", point.f_82480_);
            tag.m_128347_("Z", point.f_82481_);
            tag.m_128350_("Yaw", yaw);
            tag.m_128350_("Pitch", pitch);
            tag.m_128356_("WorldSeed", worldSeed);
            return tag;
        }

        /**
         * Returns null for any record that is not usable: a Dimension that does not parse, a
         * Version other than 1, a seed from a different overworld, non-finite values, or a point
         * too far out.
         */
        static Location read(CompoundTag tag, MinecraftServer server) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
            if (id == null || tag.m_128451_("Version") != 1 ||
                    tag.m_128454_("WorldSeed") != server.m_129783_().m_7328_()) return null;
            Vec3 point = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
            float yaw = tag.m_128457_("Yaw"), pitch = tag.m_128457_("Pitch");
            // The limit is 2.99999E07 on X and Z only, so a saved X of 3.1E7 is rejected while Y
            // is unchecked apart from being finite.
            if (!Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_) || !Double.isFinite(point.f_82481_) ||
                    Math.abs(point.f_82479_) > 2.99999E07 || Math.abs(point.f_82481_) > 2.99999E07 ||
                    !Float.isFinite(yaw) || !Float.isFinite(pitch)) return null;
            // A saved sanctuary destination is never used as a return point.
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            return key.equals(SanctuaryKeys.LEVEL) ? null :
                    new Location(key, point, yaw, pitch, tag.m_128454_("WorldSeed"));
        }
    }

    /**
     * Says how tick() turns a destination into a landing point; returnHome adds its kinds in the
     * order GATEWAY, ORIGIN, RESPAWN, WORLD_SPAWN.
     */
    private enum Kind { ARRIVAL, RECHECK, ORIGIN, RESPAWN, WORLD_SPAWN, GATEWAY }
    /**
     * gate is set only for GATEWAY destinations; the short constructor leaves it null.
     */
    private record Destination(ServerLevel level, Vec3 point, float yaw, float pitch, Kind kind,
            UUID gate) {
        Destination(ServerLevel level, Vec3 point, float yaw, float pitch, Kind kind) {
            this(level, point, yaw, pitch, kind, null);
        }
    }

    /**
     * State of one transfer; tick() reads and advances index and reloads chunks through prepare().
     */
    private static final class Pending {
        final UUID player;
        final Location source;
        final boolean entering;
        final boolean recovery;
        final long started = System.nanoTime();
        final int deadline;
        final List<Destination> destinations;
        /**
         * Set by enterFromGateway after enqueue succeeds; a non-null value makes tick() require
         * return-gate space before placing the player.
         */
        UUID gateway;
        /**
         * Position in destinations; tick() advances it each time a destination yields no point.
         */
        int index;
        List<CompletableFuture<?>> chunks = List.of();
        CompletableFuture<?> ready;
        ServerLevel ticketLevel;

        Pending(ServerPlayer p, boolean entering, boolean recovery, List<Destination> destinations) {
            player = p.m_20148_();
            source = Location.capture(p);
            this.entering = entering;
            this.recovery = recovery;
            this.destinations = destinations;
            // The job fails as "timeout" once the server counter passes this value, 600 after the
            // job was created.
            deadline = p.f_8924_.m_129921_() + 600;
        }

        final List<ChunkPos> tickets = new ArrayList<>();
        /**
         * Removes every ticket added by prepare() using the same position, level 0 and player key.
         * It can be called more than once, because the list and level are cleared afterwards.
         */
        void release() {
            if (ticketLevel != null) {
                for (ChunkPos pos : tickets)
                    ticketLevel.m_7726_().m_8438_(TRANSFER_TICKET, pos, 0, player);
            }
            tickets.clear();
            ticketLevel = null;
        }

        /**
         * Drops the tickets of the previous destination, then tickets and requests the 3x3 chunks
         * around the current one.
         */
        void prepare() {
            release();
            Destination d = destinations.get(index);
            BlockPos center = BlockPos.m_274446_(d.point());
            var futures = new ArrayList<CompletableFuture<?>>();
            ticketLevel = d.level();
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                // The arithmetic shift floors, so a point at block X -1 is in chunk -1 and the
                // tickets cover chunks -2 to 0.
                ChunkPos pos = new ChunkPos((center.m_123341_() >> 4) + x, (center.m_123343_() >> 4) + z);
                tickets.add(pos);
                ticketLevel.m_7726_().m_8387_(TRANSFER_TICKET, pos, 0, player);
                futures.add(ticketLevel.m_7726_().m_8431_(pos.f_45578_, pos.f_45579_,
                        ChunkStatus.f_62326_, true));
            }
            chunks = futures;
            // Completes when all nine chunk requests are done; tick() treats exceptional or
            // cancelled completion as a failed load.
            ready = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
        }
    }

    private static void message(ServerPlayer p, String key) {
        p.m_213846_(Component.m_237115_("message.belnerix.sanctuary." + key));
    }

    public static boolean pending(UUID player) { return PENDING.containsKey(player); }

    /**
     * Relies on enqueue storing the job only when it returns true, so PENDING.get finds the job
     * that was just created.
     */
    public static boolean enterFromGateway(ServerPlayer p, UUID gate) {
        boolean ok = enter(p);
        if (ok) PENDING.get(p.m_20148_()).gateway = gate;
        return ok;
    }

    public static int pendingCount() { return PENDING.size(); }
    public static List<Metric> metrics() { return List.copyOf(METRICS); }
    /**
     * Elapsed time in milliseconds, e.g. a job started 2,500,000 ns earlier records 2.5.
     */
    private static void metric(Pending job, boolean success, String result) {
        if (METRICS.size() == 64) METRICS.removeFirst();
        METRICS.addLast(new Metric(job.player, job.entering, success,
                (System.nanoTime() - job.started) / 1_000_000D, result));
    }

    /**
     * Queues one ARRIVAL destination facing yaw 180; it is refused when the player is already in
     * the sanctuary or that level is not loaded.
     */
    public static boolean enter(ServerPlayer p) {
        if (p.m_9236_().m_46472_().equals(SanctuaryKeys.LEVEL)) {
            message(p, "already_here");
            return false;
        }
        ServerLevel target = p.f_8924_.m_129880_(SanctuaryKeys.LEVEL);
        if (target == null) {
            message(p, "missing");
            return false;
        }
        return enqueue(p, true, false, List.of(new Destination(target,
                Vec3.m_82539_(SanctuarySafety.arrivalCenter(target)), 180, 0, Kind.ARRIVAL)));
    }

    // Returning always ends with a non-Olympus fallback. The stored origin is never
    // trusted blindly; safety is checked before teleportation.
    public static boolean returnHome(ServerPlayer p) {
        if (!p.m_9236_().m_46472_().equals(SanctuaryKeys.LEVEL)) {
            message(p, "not_here");
            return false;
        }
        var destinations = new ArrayList<Destination>();
        // A player who has no saved record fails the Version check, so origin is null.
        Location origin = Location.read(p.getPersistentData()
                .m_128469_("belnerix:olympus_travel"), p.f_8924_);
        GatewayData gates = GatewayData.get(p.f_8924_);
        GatewayData.Progress progress = gates.players.get(p.m_20148_());
        UUID last = progress == null ? null : progress.lastGate;
        GatewayData.Gate gate = last == null ? null : gates.gates.get(last);
        // An inactive gate, or a gate whose level cannot be found, adds nothing and leaves the
        // later fallbacks.
        if (gate != null && gate.active) {
            ServerLevel l = GatewayService.level(p.f_8924_, gate.dimension);
            if (l != null) destinations.add(new Destination(l, GatewayService.landing(gate),
                    gate.yaw, 0, Kind.GATEWAY, gate.id));
        }
        // The stored origin is used only when no Gateway was used last. Respawn and
        // world spawn remain fallbacks.
        if (origin != null && last == null) {
            ServerLevel level = p.f_8924_.m_129880_(origin.dimension());
            if (level != null) {
                destinations.add(new Destination(level, origin.point(), origin.yaw(), origin.pitch(), Kind.ORIGIN));
            }
        }
        ServerLevel spawn = p.f_8924_.m_129880_(p.m_8963_());
        BlockPos pos = p.m_8961_();
        // A respawn point inside the sanctuary is skipped so that returning cannot land back
        // there.
        if (spawn != null && pos != null && !spawn.m_46472_().equals(SanctuaryKeys.LEVEL)) {
            destinations.add(new Destination(spawn, Vec3.m_82539_(pos), p.m_8962_(),
                    0, Kind.RESPAWN));
        }
        ServerLevel overworld = p.f_8924_.m_129783_();
        destinations.add(new Destination(overworld, Vec3.m_82539_(overworld.m_220360_()),
                overworld.m_220361_(), 0, Kind.WORLD_SPAWN));
        // Passes entering=false and recovery=false, so a successful return removes the saved
        // origin.
        return enqueue(p, false, false, destinations);
    }

    /**
     * Acts only for a player inside the sanctuary who stands where SanctuarySafety.safe rejects
     * the position.
     */
    public static void recoverIfUnsafe(ServerPlayer p) {
        if (!p.m_9236_().m_46472_().equals(SanctuaryKeys.LEVEL) ||
                SanctuarySafety.safe(p.m_284548_(), p.m_20182_())) return;
        // Recheck the exact login position first, then fall back to the arrival point.
        ServerLevel level = p.m_284548_();
        enqueue(p, false, true, List.of(
                new Destination(level, p.m_20182_(), p.m_146908_(), p.m_146909_(), Kind.RECHECK),
                new Destination(level, Vec3.m_82539_(
                        SanctuarySafety.arrivalCenter(level)), 180, 0, Kind.ARRIVAL)));
    }

    /**
     * Rejects dead or removed players, players who ride or carry others, players who already have
     * a job, and any request once 32 jobs are pending.
     */
    private static boolean enqueue(ServerPlayer p, boolean entering, boolean recovery,
            List<Destination> destinations) {
        if (!p.m_6084_() || p.m_213877_()) return false;
        if (p.m_20159_() || !p.m_20197_().isEmpty()) {
            message(p, "mounted");
            return false;
        }
        if (PENDING.containsKey(p.m_20148_())) {
            message(p, "pending");
            return false;
        }
        if (PENDING.size() >= 32) {
            message(p, "busy");
            return false;
        }
        // The job enters PENDING only after prepare() succeeds, so a chunk-request failure leaves
        // no entry behind, only released tickets and a metric.
        Pending job = new Pending(p, entering, recovery, destinations);
        try {
            job.prepare();
            PENDING.put(p.m_20148_(), job);
            message(p, "preparing");
            return true;
        } catch (RuntimeException failure) {
            job.release();
            metric(job, false, "chunk-request");
            message(p, "failed");
            return false;
        }
    }

    /**
     * Each job goes through player checks, then the deadline, then chunk readiness, then point
     * selection, then placement; a job leaves PENDING at most once per pass.
     */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        // Iterates over a copy, so jobs can be removed inside the loop without disturbing the
        // iteration.
        for (Pending job : List.copyOf(PENDING.values())) {
            // Skips a job that was removed or replaced since the copy was taken.
            if (PENDING.get(job.player) != job) continue;
            ServerPlayer p = server.m_6846_().m_11259_(job.player);
            // A dimension change by other means also ends the job, because its destinations were
            // chosen for the source level. No message is sent, since the player may be gone.
            if (p == null || !p.m_6084_() || p.m_213877_() ||
                    !p.m_9236_().m_46472_().equals(job.source.dimension())) {
                PENDING.remove(job.player);
                job.release();
                metric(job, false, "player-left");
                continue;
            }
            if (server.m_129921_() > job.deadline) {
                PENDING.remove(job.player);
                job.release();
                metric(job, false, "timeout");
                message(p, "failed");
                continue;
            }
            // Not loaded yet; the job is checked again on the next pass until the deadline.
            if (!job.ready.isDone()) continue;
            boolean generated = !job.ready.isCompletedExceptionally() && !job.ready.isCancelled();
            Destination d = job.destinations.get(job.index);
            Vec3 point;
            try {
                // Only the explicit recovery recheck keeps the player's current position.
                point = switch (d.kind()) {
                    case ARRIVAL -> generated ? SanctuarySafety.arrival(d.level()) : null;
                case RECHECK -> generated && SanctuarySafety.safe(d.level(), p.m_20182_()) ?
                    p.m_20182_() : null;
                    case GATEWAY -> generated && GatewayService.validReturn(d.level(), d.gate()) ?
                            SanctuarySafety.nearby(d.level(), d.point(), false) : null;
                    case ORIGIN -> generated ? SanctuarySafety.nearby(d.level(), d.point(), false) : null;
                    case RESPAWN -> generated ? Player.m_36130_(d.level(),
                        BlockPos.m_274446_(d.point()), p.m_8962_(), p.m_8964_(), true)
                        .filter(v -> SanctuarySafety.safe(d.level(), v)).orElse(null) : null;
                    case WORLD_SPAWN -> generated ? SanctuarySafety.nearby(d.level(), d.point(), true) : null;
                };
            } catch (RuntimeException failure) {
                // Forcing generated to false makes a final failure report "chunk-failure" rather
                // than "no-safe-point".
                point = null;
                generated = false;
            }
            if (point == null) {
                // Try the next fallback destination.
                if (++job.index < job.destinations.size()) {
                    try {
                        job.prepare();
                    } catch (RuntimeException failure) {
                        PENDING.remove(job.player);
                        job.release();
                        metric(job, false, "fallback-load");
                        message(p, "failed");
                    }
                    continue;
                }
                PENDING.remove(job.player);
                job.release();
                // The result names only the last destination tried: loaded but unsafe gives
                // "no-safe-point", and a failed load gives "chunk-failure".
                metric(job, false, generated ? "no-safe-point" : "chunk-failure");
                message(p, "failed");
                continue;
            }
            // Removed before placement, so a job never stays pending after a placement attempt.
            PENDING.remove(job.player);
            // For recovery where the login spot turned out safe, the player is not moved and the
            // persistent data stays as it was.
            if (job.recovery && d.kind() == Kind.RECHECK) {
                job.release();
                metric(job, true, "login-position-preserved");
                continue;
            }
            // Mounting is checked again because the player may have mounted while the chunks
            // loaded.
            if (p.m_20159_() || !p.m_20197_().isEmpty()) {
                job.release();
                metric(job, false, "mounted");
                message(p, "mounted");
                continue;
            }
            // Only gateway entries need return-gate space next to the landing point; plain entries
            // skip this check.
            if (job.entering && job.gateway != null &&
                    !GatewayService.ensureReturn(d.level(), point)) {
                job.release();
                metric(job, false, "return-gate-space");
                message(p, "failed");
                continue;
            }
            boolean success = place(p, d.level(), point, d.yaw(), d.pitch());
            job.release();
            if (success) {
                // Entering stores where the player came from, for returnHome; a normal return
                // deletes that record; recovery keeps it untouched.
                if (job.entering) {
                    p.getPersistentData().m_128365_("belnerix:olympus_travel", job.source.save());
                    GatewayService.entered(p, job.gateway);
                } else if (!job.recovery) {
                    p.getPersistentData().m_128473_("belnerix:olympus_travel");
                }
                metric(job, true, d.kind().name());
                message(p, job.recovery ? "recovered" : job.entering ? "entered" : "returned");
            } else {
                metric(job, false, "canceled");
                message(p, "failed");
            }
        }
    }

    /**
     * Returns true only if the player ends up in the target level at the target point. Any
     * failure, including an exception, returns false, which tick() records as "canceled".
     */
    private static boolean place(ServerPlayer p, ServerLevel level, Vec3 point,
            float yaw, float pitch) {
        // Final validation right before teleporting; the world can change while
        // the transfer is pending.
        if (!SanctuarySafety.safe(level, point)) return false;
        try {
            // Inside one level the player is moved directly, without changing dimension.
            if (p.m_284548_() == level) {
                p.f_8906_.m_9774_(point.f_82479_, point.f_82480_, point.f_82481_, yaw, pitch);
            } else {
                Entity result = p.changeDimension(level, new ITeleporter() {
                    @Override public PortalInfo getPortalInfo(Entity entity, ServerLevel destination,
                            Function<ServerLevel, PortalInfo> fallback) {
                        // Puts the player exactly at the chosen point with zero velocity, so
                        // Forge's default portal placement is not used.
                        return new PortalInfo(point, Vec3.f_82478_, yaw, pitch);
                    }

                    @Override public Entity placeEntity(Entity entity, ServerLevel current,
                            ServerLevel destination, float rotation,
                            Function<Boolean, Entity> reposition) {
                        // Passes false to reposition so no portal is placed or searched for.
                        return reposition.apply(false);
                    }

                    @Override public boolean playTeleportSound(ServerPlayer player,
                            ServerLevel current, ServerLevel destination) {
                        return false;
                    }
                });
                // Any other entity or null means the change did not produce this player in the new
                // level.
                if (result != p) return false;
            }
            // The player's real state after the move is the authoritative check.
            if (p.m_284548_() != level || p.m_20182_().m_82557_(point) > 0.05) return false;
            // Reached only within squared distance 0.05 of the target: a 0.2-block miss on one
            // axis gives 0.04 and passes, while 0.3 gives 0.09 and fails. The player's velocity is
            // then cleared and f_19789_ reset.
            p.m_20256_(Vec3.f_82478_);
            p.f_19789_ = 0;
            return true;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Unknown or already finished players are ignored; no message is sent.
     */
    public static void cancel(UUID player) {
        Pending job = PENDING.remove(player);
        if (job != null) {
            job.release();
            metric(job, false, "canceled");
        }
    }
    /**
     * Releases every ticket before dropping the jobs and also empties the metrics ring.
     */
    public static void clear() { PENDING.values().forEach(Pending::release); PENDING.clear(); METRICS.clear(); }
    private SanctuaryTravel() {}
}
