/*
 * Finds the nearest shattered-rite structure for a player and reports its compass direction and
 * rounded distance. begin builds a list of up to 64 candidate chunks from the structure's
 * random-spread placements and queues a Search. The server tick handler then works only on the
 * head of the queue. It requests one chunk at a time, polls that request each tick, and looks for
 * a RitePiece in the chunk's structure start. A found entrance is stored in the player's rite data
 * as Echo, so later requests are answered at once. The queue is static, shared by all players, and
 * emptied when the server stops.
 */
package dev.belnerix.mirror.rite;

import com.mojang.datafixers.util.Either;

import dev.belnerix.mirror.rite.worldgen.RitePiece;
import dev.belnerix.mirror.rite.worldgen.RiteWorldgen;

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
public final class RiteLocator {
    /**
     * State for one player's search; future is the pending chunk load for the current candidate
     * and is null between candidates.
     */
    private static final class Search {
        final UUID player;
        final ServerLevel level;
        final ArrayDeque<ChunkPos> candidates;
        CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future;

        Search(ServerPlayer player, List<ChunkPos> points) {
            this.player = player.m_20148_();
            this.level = player.m_284548_();
            candidates = new ArrayDeque<>(points);
        }
    }

    /**
     * First in, first out; only the head search advances, so players behind it wait their turn.
     */
    private static final ArrayDeque<Search> SEARCHES = new ArrayDeque<>();

    public static void begin(ServerPlayer player) {
        // Searches run only in the overworld, and each player can have only one search queued.
        if (!player.m_284548_().m_46472_().equals(Level.f_46428_)
                || SEARCHES.stream().anyMatch(search -> search.player.equals(player.m_20148_()))) {
            return;
        }
        CompoundTag record = RiteData.get(player.f_8924_).player(player.m_20148_());
        // Tag type 4 is a long; once an entrance is stored it is reported with no cooldown.
        if (record.m_128425_("Echo", 4)) {
            tell(player, BlockPos.m_122022_(record.m_128454_("Echo")));
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        // A missing EchoReady reads as 0, so a player's first search is never held back.
        if (now < record.m_128454_("EchoReady")) {
            return;
        }
        // Sets a 1200-tick cooldown and saves it before the queue-size check, so a request dropped
        // at that check still starts the cooldown.
        record.m_128356_("EchoReady", now + 1_200L);
        RiteData.get(player.f_8924_).m_77762_();
        Holder.Reference<Structure> holder = player.m_284548_().m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_256944_, RiteWorldgen.ID));
        ChunkGeneratorStructureState state = player.m_284548_().m_7726_().m_255415_();
        HashSet<ChunkPos> chunks = new HashSet<>();
        ChunkPos at = player.m_146902_();
        // Collect the candidate chunk of each spread cell in a 9x9 cell area around the player.
        for (StructurePlacement placement : state.m_255260_(holder)) {
            if (placement instanceof RandomSpreadStructurePlacement spread) {
                for (int dx = -4; dx <= 4; dx++) {
                    for (int dz = -4; dz <= 4; dz++) {
                        // Each step moves by one full spacing, so each sample lands in a different
                        // spread cell. Example: spacing 32 and player chunk x 10 give sample x
                        // values from -118 to 138. The set removes duplicates, leaving at most 81
                        // chunks per placement.
                        chunks.add(spread.m_227008_(player.m_284548_().m_7328_(),
                                at.f_45578_ + dx * spread.m_205003_(), at.f_45579_ + dz * spread.m_205003_()));
                    }
                }
            }
        }
        // Sorts by squared chunk distance, computed as long so large offsets cannot overflow int,
        // and keeps the nearest 64.
        List<ChunkPos> sorted = chunks.stream()
                .sorted(Comparator.comparingLong(chunk -> (long) (chunk.f_45578_ - at.f_45578_) * (chunk.f_45578_ - at.f_45578_)
                        + (long) (chunk.f_45579_ - at.f_45579_) * (chunk.f_45579_ - at.f_45579_)))
                .limit(64L)
                .toList();
        // At most 8 searches can be queued; a request beyond that is dropped without a message.
        if (SEARCHES.size() >= 8) {
            return;
        }
        SEARCHES.addLast(new Search(player, sorted));
        player.m_5661_(Component.m_237115_("message.belnerix.rite.locating"), true);
    }

    private static void tell(ServerPlayer player, BlockPos target) {
        // atan2 of the x and z offsets gives angle 0 toward +Z (south). When the sine part is
        // larger, the target is east or west. The distance is rounded to the nearest multiple of
        // 16 blocks; for example, 100 blocks becomes 6.25, which rounds to 6, giving 96.
        double angle = Math.atan2(target.m_123341_() - player.m_20185_(), target.m_123343_() - player.m_20189_());
        String dir = Math.abs(Math.sin(angle)) > Math.abs(Math.cos(angle))
                ? Math.sin(angle) > 0 ? "东 / East" : "西 / West"
                : Math.cos(angle) > 0 ? "南 / South" : "北 / North";
        int distance = (int) Math.round(Math.sqrt(player.m_20183_().m_123331_(target)) / 16) * 16;
        player.m_5661_(Component.m_237110_("message.belnerix.rite.direction",
                dir, distance), false);
    }

    // Checks one candidate chunk at a time for the first queued search.
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SEARCHES.isEmpty()) {
            return;
        }
        Search search = SEARCHES.peekFirst();
        ServerPlayer player = search.level.m_7654_().m_6846_().m_11259_(search.player);
        // Drops the search if the player has logged out or changed level.
        if (player == null || player.m_9236_() != search.level) {
            SEARCHES.removeFirst();
            return;
        }
        if (search.future == null) {
            ChunkPos next = search.candidates.pollFirst();
            // Once every candidate has been tried without a match, the player gets the no_echo
            // action-bar message.
            if (next == null) {
                player.m_5661_(Component.m_237115_("message.belnerix.rite.no_echo"), true);
                SEARCHES.removeFirst();
                return;
            }
            // Only starts the chunk request; the result is checked on a later tick.
            search.future = search.level.m_7726_().m_8431_(
                    next.f_45578_, next.f_45579_, ChunkStatus.f_62315_, true);
            return;
        }
        if (!search.future.isDone()) {
            return;
        }
        Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> result;
        try {
            // isDone is already true here, so getNow does not wait. A request that failed throws,
            // and that candidate is skipped.
            result = search.future.getNow(null);
        } catch (CompletionException failed) {
            search.future = null;
            return;
        }
        search.future = null;
        // A load failure gives no chunk, and the next tick moves on to the next candidate.
        ChunkAccess chunk = result == null ? null : result.left().orElse(null);
        if (chunk == null) {
            return;
        }
        Structure structure = search.level.m_9598_()
                .m_175515_(Registries.f_256944_).m_7745_(RiteWorldgen.ID);
        StructureStart start = chunk.m_213652_(structure);
        if (start == null || !start.m_73603_()) {
            return;
        }
        // The first RitePiece's site entrance is stored as a packed long, saved, reported, and its
        // search removed. A start with no RitePiece falls through to the next candidate.
        for (StructurePiece piece : start.m_73602_()) {
            if (piece instanceof RitePiece rite) {
                BlockPos target = rite.site().world(RiteSite.ENTRANCE);
                RiteData data = RiteData.get(player.f_8924_);
                data.player(player.m_20148_()).m_128356_("Echo", target.m_121878_());
                data.m_77762_();
                tell(player, target);
                SEARCHES.removeFirst();
                return;
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing the queue stops searches and their level references from outliving the server.
        SEARCHES.clear();
    }

    private RiteLocator() {
    }
}
