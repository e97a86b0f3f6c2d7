/*
 * Tells a player which way and roughly how far away a field altar is. It answers at once from a
 * court site or a stored echo. Otherwise it builds a list of chunks where the structure may start,
 * nearest first, and queues a search. The queue is processed on server ticks: only the head search
 * advances, one chunk request at a time. Once that chunk is ready, its structure start is checked,
 * and the first altar found is stored in the player's expedition memory and reported.
 */
package dev.belnerix.colchis;

import com.mojang.datafixers.util.Either;

import dev.belnerix.bulls.BullTrials;
import dev.belnerix.colchis.court.CourtController;
import dev.belnerix.colchis.court.CourtData;
import dev.belnerix.colchis.worldgen.FieldPiece;
import dev.belnerix.colchis.worldgen.FieldWorldgen;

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

/** Searches nearby field placements one chunk per step and remembers the altar found. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class FieldLocator {
    private static final class Search {
        final UUID player;
        final ServerLevel level;
        final ArrayDeque<ChunkPos> candidates;
        /**
         * Null while no chunk request is pending; set when a candidate is requested and cleared
         * once that request completes.
         */
        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future;

        Search(ServerPlayer player, List<ChunkPos> candidates) {
            this.player = player.m_20148_();
            this.level = player.m_284548_();
            this.candidates = new ArrayDeque<>(candidates);
        }
    }

    /**
     * Shared queue, capped at 8 entries by begin. Only the head search advances, so later players
     * wait their turn.
     */
    private static final ArrayDeque<Search> SEARCHES = new ArrayDeque<>();

    public static void begin(ServerPlayer player) {
        if (!player.m_284548_().m_46472_().equals(Level.f_46428_)) return;
        CourtData.Site court = CourtData.get(player.m_284548_()).nearest(player.m_20183_());
        // A valid court where the player was in the first party answers with its altar position
        // directly.
        if (court != null && CourtController.firstValid(player.m_284548_(), court) && court.firstParty.contains(player.m_20148_())) {
            tell(player, court.at("dragon_tooth_altar"));
            return;
        }
        // Each player can have only one queued search.
        if (SEARCHES.stream().anyMatch(s -> s.player.equals(player.m_20148_()))) return;
        BullTrials trials = BullTrials.get(player.f_8924_.m_129783_());
        CompoundTag memory = trials.expedition.computeIfAbsent(player.m_20148_(), id -> new CompoundTag());
        // 4 is the long tag type
        if (memory.m_128425_("FieldEcho", 4)) {
            tell(player, BlockPos.m_122022_(memory.m_128454_("FieldEcho")));
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        if (now < memory.m_128454_("FieldEchoReady")) return;
        // Allows at most one new search every 1200 game ticks per player.
        memory.m_128356_("FieldEchoReady", now + 1_200L);
        trials.m_77762_();

        Holder.Reference<Structure> holder = player.m_284548_().m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_256944_, FieldWorldgen.ID));
        ChunkGeneratorStructureState state = player.m_284548_().m_7726_().m_255415_();
        HashSet<ChunkPos> sampled = new HashSet<>();
        ChunkPos center = player.m_146902_();
        for (StructurePlacement placement : state.m_255260_(holder)) {
            if (placement instanceof RandomSpreadStructurePlacement spread) {
                // Samples a 9 by 9 grid of placement regions around the player, spaced by the
                // placement spacing, and maps each to its seeded start chunk; duplicates collapse
                // in the set.
                for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
                    sampled.add(spread.m_227008_(player.m_284548_().m_7328_(),
                            center.f_45578_ + x * spread.m_205003_(), center.f_45579_ + z * spread.m_205003_()));
                }
            }
        }
        // Sorts by squared chunk distance and keeps the nearest 64; an offset of 3 and -4 chunks
        // sorts with key 25.
        List<ChunkPos> ordered = sampled.stream()
                .sorted(Comparator.comparingLong(pos -> (long) (pos.f_45578_ - center.f_45578_) * (pos.f_45578_ - center.f_45578_)
                        + (long) (pos.f_45579_ - center.f_45579_) * (pos.f_45579_ - center.f_45579_)))
                .limit(64).toList();
        if (SEARCHES.size() >= 8) return;
        SEARCHES.addLast(new Search(player, ordered));
        player.m_5661_(Component.m_237115_("message.belnerix.teeth.locating"), true);
    }

    private static void tell(ServerPlayer player, BlockPos pos) {
        double dx = pos.m_123341_() - player.m_20185_(), dz = pos.m_123343_() - player.m_20189_();
        // With atan2(dx, dz), a positive sine points along +x (east) and a positive cosine along
        // +z (south). For example, dx 10 and dz -30 gives a larger absolute cosine that is
        // negative, so the answer is North.
        double angle = Math.atan2(dx, dz);
        String direction = Math.abs(Math.sin(angle)) > Math.abs(Math.cos(angle))
                ? (Math.sin(angle) > 0 ? "东 / East" : "西 / West")
                : (Math.cos(angle) > 0 ? "南 / South" : "北 / North");
        // Rounds the block distance to the nearest multiple of 16; 100 blocks becomes 6.25, then
        // 6, then 96.
        int distance = (int) Math.round(Math.sqrt(player.m_20183_().m_123331_(pos)) / 16.0) * 16;
        player.m_5661_(Component.m_237110_(
                "message.belnerix.teeth.direction", new Object[]{direction, distance}), false);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SEARCHES.isEmpty()) return;
        Search search = SEARCHES.peekFirst();
        ServerPlayer player = search.level.m_7654_().m_6846_().m_11259_(search.player);
        // The search is dropped if the player went offline or moved to another level.
        if (player == null || player.m_9236_() != search.level) {
            SEARCHES.removeFirst();
            return;
        }
        if (search.future == null) {
            ChunkPos next = search.candidates.pollFirst();
            // An empty candidate list means the whole search found nothing.
            if (next == null) {
                player.m_5661_(Component.m_237115_("message.belnerix.teeth.no_echo"), true);
                SEARCHES.removeFirst();
                return;
            }
            // Requests the chunk at the structure-starts status, then returns; later ticks poll
            // the request until it is done.
            search.future = search.level.m_7726_().m_8431_(next.f_45578_, next.f_45579_, ChunkStatus.f_62315_, true);
            return;
        }
        if (!search.future.isDone()) return;
        Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> result;
        try { result = search.future.getNow(null); }
        catch (CompletionException ex) { search.future = null; return; }
        search.future = null;
        ChunkAccess chunk = result == null ? null : result.left().orElse(null);
        if (chunk == null) return;
        Structure structure = search.level.m_9598_().m_175515_(Registries.f_256944_)
                .m_7745_(FieldWorldgen.ID);
        StructureStart start = chunk.m_213652_(structure);
        // Chunks without a valid start of this structure are skipped.
        if (start == null || !start.m_73603_()) return;
        for (StructurePiece piece : start.m_73602_()) {
            if (piece instanceof FieldPiece field) {
                BlockPos found = field.altar();
                BullTrials trials = BullTrials.get(player.f_8924_.m_129783_());
                // Stores the packed altar position, so later calls to begin answer from memory.
                trials.expedition.computeIfAbsent(player.m_20148_(), id -> new CompoundTag())
                        .m_128356_("FieldEcho", found.m_121878_());
                trials.m_77762_();
                tell(player, found);
                SEARCHES.removeFirst();
                return;
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { SEARCHES.clear(); }

    private FieldLocator() {}
}
