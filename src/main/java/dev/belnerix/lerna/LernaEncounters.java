/*
 * Tracks each Lerna marsh site in a level's saved data and spawns one hydra per site once every
 * chunk of its footprint has been placed and a player is near. Shore placement sends notices
 * through placed() and chunk loads send positions through loaded(). Both land in per-level
 * concurrent queues that tick() drains during the level tick, registering sites and marking their
 * chunks. Every 20 ticks ready() rotates through the pending queue, fills in missing chunk bits
 * with recover() when needed and hands spawn() to LernaSpawnState.attempt. The queues live only in
 * memory and are dropped on level unload and server stop.
 */
package dev.belnerix.lerna;

import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.hydra.HydraModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class LernaEncounters extends SavedData {
    /**
     * Per-level notices from shore placement. The map is synchronized for lookup and insertion,
     * while the queues are concurrent, so polling needs no lock. Weak keys let an unloaded level
     * be collected.
     */
    private static final Map<ServerLevel, Queue<Notice>> PLACED =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-level positions of loaded chunks, guarded the same way as PLACED.
     */
    private static final Map<ServerLevel, Queue<ChunkPos>> LOADED =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Sites keyed by the origin's m_121878_ long, the same key used by pending and by the saved
     * Origin value. Insertion order sets save order.
     */
    private final Map<Long, Site> sites = new LinkedHashMap<>();
    /**
     * Keys of unspawned sites, served round-robin by ready(). Keys of sites that have since
     * spawned are dropped when reached.
     */
    private final ArrayDeque<Long> pending = new ArrayDeque<>();

    /**
     * Origin of a shore piece plus the chunk it just filled, held until the tick handler can mark
     * that chunk.
     */
    private record Notice(BlockPos origin, ChunkPos chunk) {
    }

    private record Site(BlockPos origin, LernaSpawnState state) {
    }

    /**
     * Ignores any level whose key is not Level.f_46428_ and only queues the notice, without
     * touching saved data.
     */
    public static void placed(ServerLevel level, BlockPos origin, ChunkPos chunk) {
        if (!level.m_46472_().equals(Level.f_46428_)) return;
        synchronized (PLACED) {
            PLACED.computeIfAbsent(level, ignored -> new ConcurrentLinkedQueue<>())
                .add(new Notice(origin.m_7949_(), chunk));
        }
    }

    /**
     * Fetches or creates the instance stored under belnerix_lerna_marsh, using load for stored
     * data and the no-argument constructor otherwise.
     */
    public static LernaEncounters get(ServerLevel level) {
        return level.m_8895_().m_164861_(
            LernaEncounters::load, LernaEncounters::new, "belnerix_lerna_marsh"
        );
    }

    /**
     * Rebuilds each site from its Origin, Placed and Spawned values. The required mask is
     * recomputed from the layout rather than read, and every unspawned site is queued as pending.
     */
    public static LernaEncounters load(CompoundTag tag) {
        LernaEncounters data = new LernaEncounters();
        for (Tag value : tag.m_128437_("Sites", 10)) {
            CompoundTag site = (CompoundTag) value;
            BlockPos origin = BlockPos.m_122022_(site.m_128454_("Origin"));
            LernaSpawnState state = new LernaSpawnState(
                LernaLayout.requiredMask(origin.m_123341_(), origin.m_123343_()),
                site.m_128454_("Placed"), site.m_128471_("Spawned")
            );
            data.sites.put(origin.m_121878_(), new Site(origin, state));
            if (!state.spawned()) data.pending.add(origin.m_121878_());
        }
        return data;
    }

    /**
     * Writes one compound per site plus Revision 1. Pending keys and required masks are not
     * stored, since load rebuilds them.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Site site : sites.values()) {
            CompoundTag value = new CompoundTag();
            value.m_128356_("Origin", site.origin().m_121878_());
            value.m_128356_("Placed", site.state().placed());
            value.m_128379_("Spawned", site.state().spawned());
            list.add(value);
        }
        tag.m_128405_("Revision", 1);
        tag.m_128365_("Sites", list);
        return tag;
    }

    /**
     * Returns the existing site for this origin, so repeated notices and chunk loads never
     * duplicate it. A new site starts with no chunks placed, is appended to pending and calls
     * m_77762_.
     */
    private Site register(BlockPos origin) {
        Site existing = sites.get(origin.m_121878_());
        if (existing != null) return existing;
        Site created = new Site(origin, new LernaSpawnState(
            LernaLayout.requiredMask(origin.m_123341_(), origin.m_123343_()), 0L, false));
        sites.put(origin.m_121878_(), created);
        pending.addLast(origin.m_121878_());
        m_77762_();
        return created;
    }

    /**
     * Converts the chunk to its bit in the footprint. Chunks outside give -1, which
     * LernaSpawnState.mark rejects, and m_77762_ runs only when a new bit was set.
     */
    private void mark(Site site, ChunkPos chunk) {
        int index = LernaLayout.chunkIndex(
            site.origin().m_123341_(), site.origin().m_123343_(), chunk.f_45578_, chunk.f_45579_
        );
        if (site.state().mark(index)) m_77762_();
    }

    // Marks every loaded chunk of the marsh footprint that already references or holds this site's structure start.
    private void recover(ServerLevel level, Site site) {
        BlockPos origin = site.origin();
        // Packs the chunk holding the origin into the long that both structure references and the
        // start's chunk position are compared with.
        long start = ChunkPos.m_45589_(origin.m_123341_() >> 4, origin.m_123343_() >> 4);
        for (int chunkX = LernaLayout.minChunkX(origin.m_123341_()); chunkX <= LernaLayout.maxChunkX(origin.m_123341_()); chunkX++) {
            for (int chunkZ = LernaLayout.minChunkZ(origin.m_123343_()); chunkZ <= LernaLayout.maxChunkZ(origin.m_123343_()); chunkZ++) {
                LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
                // Unloaded chunks are skipped and can be marked on a later pass.
                if (chunk == null) continue;
                boolean authored = chunk.m_62769_().entrySet().stream().anyMatch(reference ->
                    reference.getKey() instanceof LernaStructure && reference.getValue().contains(start));
                if (!authored) {
                    // Falls back to starts held by the chunk itself, matching only valid Lerna
                    // starts whose chunk equals the origin chunk.
                    for (StructureStart structure : chunk.m_6633_().values()) {
                        if (structure.m_73603_()
                            && structure.m_226861_() instanceof LernaStructure
                            && structure.m_163625_().m_45588_() == start) {
                            authored = true;
                            break;
                        }
                    }
                }
                if (authored) mark(site, new ChunkPos(chunkX, chunkZ));
            }
        }
    }

    /**
     * Name-based UUID from the level key and origin, so the same site always yields the same boss
     * id across restarts.
     */
    private static UUID bossId(ServerLevel level, BlockPos origin) {
        return UUID.nameUUIDFromBytes(("belnerix:lerna:" + level.m_46472_().m_135782_()
            + ":" + origin.m_121878_()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns true when the boss is added or already exists under its id. Returns false when any
     * precondition fails, so ready() can retry later.
     */
    private boolean spawn(ServerLevel level, Site site) {
        if (level.m_46791_() == Difficulty.PEACEFUL) return false;
        BlockPos origin = site.origin();
        UUID bossId = bossId(level, origin);
        // An entity already present under the site's id counts as success, which keeps a retried
        // attempt from creating a second hydra.
        if (level.m_8791_(bossId) != null) return true;
        HydraEntity hydra = HydraModule.HYDRA.get().m_20615_(level);
        if (hydra == null) return false;
        hydra.m_20084_(bossId);
        // Places the hydra at a fixed offset from the origin: for origin (100, 64, 200) it stands
        // at (78.5, 68, 183.5) with yaw -50.
        hydra.m_7678_(origin.m_123341_() - 21.5D, origin.m_123342_() + 4, origin.m_123343_() - 16.5D, -50.0F, 0.0F);
        hydra.m_21530_();
        AABB spawnBox = hydra.m_20191_();
        // Every chunk the hitbox overlaps must be loaded. Taking the floor before the shift keeps
        // negative coordinates in the right chunk.
        for (int chunkX = (int) Math.floor(spawnBox.f_82288_) >> 4; chunkX <= (int) Math.floor(spawnBox.f_82291_) >> 4; chunkX++) {
            for (int chunkZ = (int) Math.floor(spawnBox.f_82290_) >> 4; chunkZ <= (int) Math.floor(spawnBox.f_82293_) >> 4; chunkZ++) {
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) return false;
            }
        }
        if (!level.m_6857_().m_61935_(spawnBox) || !level.m_45756_(hydra, spawnBox)) {
            return false;
        }
        // Each block column under the hitbox needs a sturdy top face at origin Y + 3 and no fluid
        // in the block above, the layer the hydra stands in.
        for (int x = (int) Math.floor(spawnBox.f_82288_); x < Math.ceil(spawnBox.f_82291_); x++) {
            for (int z = (int) Math.floor(spawnBox.f_82290_); z < Math.ceil(spawnBox.f_82293_); z++) {
                BlockPos support = new BlockPos(x, origin.m_123342_() + 3, z);
                if (!level.m_8055_(support).m_60783_(level, support, Direction.UP)
                    || !level.m_6425_(support.m_7494_()).m_76178_()) {
                    return false;
                }
            }
        }
        // Tags the hydra with its site before adding it. The result of m_7967_ decides whether the
        // site is recorded as spawned.
        hydra.getPersistentData().m_128356_("LernaOrigin", origin.m_121878_());
        hydra.getPersistentData().m_128379_("LernaBound", true);
        return level.m_7967_(hydra);
    }

    /**
     * Examines at most two keys per call, counted before the loop so a key re-appended in this
     * call is not seen again. With five pending keys, the first two move to the back.
     */
    private void ready(ServerLevel level) {
        int examined = Math.min(2, pending.size());
        for (int index = 0; index < examined; index++) {
            long key = pending.removeFirst();
            Site site = sites.get(key);
            if (site == null || site.state().spawned()) continue;
            BlockPos origin = site.origin();
            // Needs a non-spectator player within 128 blocks (squared distance 16384) before any
            // work is done.
            boolean occupied = level.m_6907_().stream().anyMatch(player ->
                !player.m_5833_()
                    && player.m_20275_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_()) < 16384.0D);
            if (occupied) {
                // An incomplete site first tries to fill missing chunk bits from loaded chunks,
                // since notices may have been lost with the in-memory queues.
                if (!site.state().complete()) recover(level, site);
                if (site.state().attempt(() -> spawn(level, site))) m_77762_();
            }
            // Sites that failed or had no player nearby go back to the tail. Missing or spawned
            // sites drop out.
            if (!site.state().spawned()) pending.addLast(key);
        }
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        // Only records the position of full chunks in the matching level. Inspection of structure
        // starts waits for tick().
        if (!(event.getLevel() instanceof ServerLevel level)
            || !level.m_46472_().equals(Level.f_46428_)
            || !(event.getChunk() instanceof LevelChunk chunk)) return;
        synchronized (LOADED) {
            LOADED.computeIfAbsent(level, ignored -> new ConcurrentLinkedQueue<>())
                .add(chunk.m_7697_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Acts only in the end phase. The map lock is held just to fetch the queue.
        if (event.phase != TickEvent.Phase.END
            || !(event.level instanceof ServerLevel level)
            || !level.m_46472_().equals(Level.f_46428_)) return;
        Queue<Notice> placements;
        synchronized (PLACED) {
            placements = PLACED.get(level);
        }
        // Handles at most 64 notices per tick; the rest stay queued for later ticks.
        for (int i = 0; placements != null && i < 64; i++) {
            Notice notice = placements.poll();
            if (notice == null) break;
            LernaEncounters data = LernaEncounters.get(level);
            data.mark(data.register(notice.origin()), notice.chunk());
        }
        Queue<ChunkPos> chunks;
        synchronized (LOADED) {
            chunks = LOADED.get(level);
        }
        // Handles up to 32 loaded chunks per tick. A chunk unloaded before its turn is skipped.
        for (int i = 0; chunks != null && i < 32; i++) {
            ChunkPos position = chunks.poll();
            if (position == null) break;
            LevelChunk chunk = level.m_7726_().m_7131_(position.f_45578_, position.f_45579_);
            if (chunk == null) continue;
            for (StructureStart structure : chunk.m_6633_().values()) {
                if (!structure.m_73603_()
                    || !(structure.m_226861_() instanceof LernaStructure)) continue;
                // Registers the origin of the first Lerna piece in each valid Lerna start.
                // Registration alone sets no chunk bits; those come from notices or recover().
                for (StructurePiece piece : structure.m_73602_()) {
                    if (piece instanceof LernaPiece marsh) {
                        LernaEncounters data = LernaEncounters.get(level);
                        data.register(marsh.origin);
                        break;
                    }
                }
            }
        }
        // Runs only when m_46467_ is a multiple of 20 and something is pending.
        if (level.m_46467_() % 20L == 0L && !LernaEncounters.get(level).pending.isEmpty()) {
            LernaEncounters.get(level).ready(level);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Drops the level's queued notices and chunk positions. Unprocessed ones are lost, and
        // recover() later makes up for the missing chunk bits.
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (PLACED) {
                PLACED.remove(level);
            }
            synchronized (LOADED) {
                LOADED.remove(level);
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent ignored) {
        // Clears the queues of all levels at once.
        PLACED.clear();
        LOADED.clear();
    }
}
