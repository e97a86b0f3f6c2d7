/*
 * Answers a player's request for the direction and rough distance to a nearby court, scanning
 * candidate structure chunks gradually on the server tick. begin either repeats a cached CourtEcho
 * position from the player's expedition record or, after a cooldown, queues a Search of nearby
 * placement chunks sorted by distance. tick works only on the head of the static queue, requesting
 * one chunk at a time and looking for a CourtPiece in its structure start. A hit is cached in the
 * record, reported through tell, and ends the search. The queue is capped at 8 and emptied when
 * the server stops.
 */
package dev.belnerix.colchis.court;

import com.mojang.datafixers.util.Either;

import dev.belnerix.bulls.BullTrials;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CourtLocator {

    /**
     * Stores the player's UUID rather than the player, so tick resolves the player again on each
     * pass and drops the search if they left or changed level.
     */
    private static final class Search {
        final UUID player;
        final ServerLevel level;
        final ArrayDeque<ChunkPos> candidates;
        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future;

        Search(ServerPlayer player, List<ChunkPos> points) {
            this.player = player.m_20148_();
            this.level = player.m_284548_();
            this.candidates = new ArrayDeque<>(points);
        }
    }

    /**
     * Served first-in first-out: later searches wait until the head one finishes.
     */
    private static final ArrayDeque<Search> SEARCHES = new ArrayDeque<>();

    public static void begin(ServerPlayer player) {
        // Only one dimension is searched, and a player who already has a queued search is ignored.
        if (!player.m_284548_().m_46472_().equals(Level.f_46428_)
                || SEARCHES.stream().anyMatch(search -> search.player.equals(player.m_20148_()))) return;
        BullTrials data = BullTrials.get(player.f_8924_.m_129783_());
        CompoundTag record = data.expedition.computeIfAbsent(player.m_20148_(), key -> new CompoundTag());
        // 4 = long tag
        if (record.m_128425_("CourtEcho", 4)) {
            // A cached position is answered at once, with no cooldown and no new search.
            tell(player, BlockPos.m_122022_(record.m_128454_("CourtEcho")));
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        // Uncached requests are spaced at least 1200 game ticks apart. A request during the
        // cooldown is dropped without a message.
        if (now < record.m_128454_("CourtEchoReady")) return;
        record.m_128356_("CourtEchoReady", now + 1_200L);
        data.m_77762_();
        Holder.Reference<Structure> holder = player.m_284548_().m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_256944_, CourtWorldgen.ID));
        ChunkGeneratorStructureState state = player.m_284548_().m_7726_().m_255415_();
        HashSet<ChunkPos> chunks = new HashSet<>();
        ChunkPos at = player.m_146902_();
        // Collect the candidate structure chunk of each nearby placement grid cell
        for (StructurePlacement placement : state.m_255260_(holder)) {
            if (placement instanceof RandomSpreadStructurePlacement spread) {
                // Offsets of -6..6 on both axes cover 13×13 = 169 grid cells. With a spacing of
                // 32, that reaches 192 chunks each way, and the set removes any chunk produced
                // twice.
                for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
                    chunks.add(spread.m_227008_(player.m_284548_().m_7328_(),
                            at.f_45578_ + dx * spread.m_205003_(), at.f_45579_ + dz * spread.m_205003_()));
                }
            }
        }
        // Chunks are ordered by squared chunk distance from the player, and only the nearest 128
        // are kept.
        List<ChunkPos> sorted = chunks.stream().sorted(Comparator.comparingLong(chunk -> {
            long dx = chunk.f_45578_ - at.f_45578_, dz = chunk.f_45579_ - at.f_45579_;
            return dx * dx + dz * dz;
        })).limit(128).toList();
        // At most 8 searches wait at once. Beyond that the request is dropped and the locating
        // message is not sent.
        if (SEARCHES.size() >= 8) return;
        SEARCHES.addLast(new Search(player, sorted));
        player.m_5661_(Component.m_237115_("message.belnerix.court.locating"), true);
    }

    private static void tell(ServerPlayer player, BlockPos target) {
        // atan2 of the x difference over the z difference makes sin track east-west and cos track
        // south-north. A target 100 blocks east and 30 south therefore has the larger sine and
        // reads East.
        double angle = Math.atan2(target.m_123341_() - player.m_20185_(), target.m_123343_() - player.m_20189_());
        String dir = Math.abs(Math.sin(angle)) > Math.abs(Math.cos(angle))
                ? Math.sin(angle) > 0 ? "东 / East" : "西 / West"
                : Math.cos(angle) > 0 ? "南 / South" : "北 / North";
        // The block distance is rounded to a multiple of 16. For example, 1000 blocks gives 62.5,
        // which rounds to 63, then 1008.
        int distance = (int) Math.round(Math.sqrt(player.m_20183_().m_123331_(target)) / 16) * 16;
        player.m_5661_(Component.m_237110_("message.belnerix.court.direction", dir, distance), false);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase, and only while a search is queued.
        if (event.phase != TickEvent.Phase.END || SEARCHES.isEmpty()) return;
        Search search = SEARCHES.peekFirst();
        ServerPlayer player = search.level.m_7654_().m_6846_().m_11259_(search.player);
        if (player == null || player.m_9236_() != search.level) {
            SEARCHES.removeFirst();
            return;
        }
        // One candidate chunk is requested at a time; the result is checked on a later tick
        if (search.future == null) {
            ChunkPos next = search.candidates.pollFirst();
            if (next == null) {
                player.m_5661_(Component.m_237115_("message.belnerix.court.no_echo"), true);
                SEARCHES.removeFirst();
                return;
            }
            search.future = search.level.m_7726_().m_8431_(next.f_45578_, next.f_45579_, ChunkStatus.f_62315_, true);
            return;
        }
        // The request is still pending, so it is checked again on the next tick.
        if (!search.future.isDone()) return;
        Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> result;
        try {
            result = search.future.getNow(null);
        } catch (CompletionException failed) {
            search.future = null;
            return;
        }
        search.future = null;
        ChunkAccess chunk = result == null ? null : result.left().orElse(null);
        // A chunk loading failure also just moves on to the next candidate.
        if (chunk == null) return;
        Structure structure = search.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(CourtWorldgen.ID);
        StructureStart start = chunk.m_213652_(structure);
        // A missing or invalid start means no court in this chunk, so the search continues with
        // the next candidate.
        if (start == null || !start.m_73603_()) return;
        for (StructurePiece piece : start.m_73602_()) {
            if (piece instanceof CourtPiece court) {
                // The reported target is the court's entry_trigger marker, not its origin. Caching
                // it as CourtEcho lets later calls to begin answer immediately.
                BlockPos target = CourtPlan.at(court.origin(), court.rotation(), "entry_trigger");
                BullTrials data = BullTrials.get(player.f_8924_.m_129783_());
                data.expedition.computeIfAbsent(player.m_20148_(), key -> new CompoundTag())
                        .m_128356_("CourtEcho", target.m_121878_());
                data.m_77762_();
                tell(player, target);
                SEARCHES.removeFirst();
                return;
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears the queue so no queued search keeps a level from a stopped server.
        SEARCHES.clear();
    }

    private CourtLocator() {
    }
}
