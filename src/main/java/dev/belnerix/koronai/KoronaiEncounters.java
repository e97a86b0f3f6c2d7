/*
 * Per-level saved data that records one site for each placed koronai piece and later spawns one
 * boss fighter at each site. Chunk load events queue chunk positions per server level. At the end
 * of each tick, up to 32 queued chunks are scanned for KoronaiStructure starts, and their pieces
 * of design 2 or higher are registered by packed center position. When the level time is a
 * multiple of 20, spawnReady tries to place bosses for sites whose chunks are all present, then
 * marks each such site Spawned with the boss UUID. Site tags also hold an Opening compound, which
 * is read through opening and written through checkpoint.
 */
package dev.belnerix.koronai;

import dev.belnerix.kyknoscombat.CombatMod;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.migration.NamespaceMigration;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KoronaiEncounters extends SavedData {
    /**
     * Site tags keyed by packed center position. Insertion order is kept, so spawnReady visits
     * sites in the order they were loaded or registered.
     */
    private final Map<Long, CompoundTag> sites = new LinkedHashMap<>();
    // Loaded chunks per level, waiting to be scanned for koronai pieces on the level tick.
    private static final Map<ServerLevel, Queue<ChunkPos>> QUEUES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Gets this level's instance through NamespaceMigration.savedData under the given storage
     * name, passing load and the no-arg constructor as the two factories.
     */
    public static KoronaiEncounters get(ServerLevel level) {
        return NamespaceMigration.savedData(level.m_8895_(), KoronaiEncounters::load, KoronaiEncounters::new, "belnerix_koronai_encounters");
    }

    public static KoronaiEncounters load(CompoundTag tag) {
        KoronaiEncounters data = new KoronaiEncounters();
        // Type 10 selects compound entries. Each entry is stored whole and keyed by its Center
        // long, so a later entry with the same center replaces an earlier one.
        ListTag list = tag.m_128437_("Sites", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            data.sites.put(t.m_128454_("Center"), t);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        sites.values().forEach(t -> list.add(t.m_6426_()));
        tag.m_128365_("Sites", list);
        return tag;
    }

    public static CompoundTag opening(ServerLevel level, BlockPos center) {
        // Returns null when no site is registered at this center or the site has no Opening yet.
        CompoundTag t = get(level).sites.get(center.m_121878_());
        return t != null && t.m_128441_("Opening") ? t.m_128469_("Opening").m_6426_() : null;
    }

    /**
     * Stores the opening on an already registered site and marks the data changed. An unknown
     * center is ignored, and opening must not be null.
     */
    public static void checkpoint(ServerLevel level, BlockPos center, CompoundTag opening) {
        KoronaiEncounters data = get(level);
        CompoundTag t = data.sites.get(center.m_121878_());
        if (t == null) return;
        t.m_128365_("Opening", opening.m_6426_());
        data.m_77762_();
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        // Only LevelChunk instances in server levels are queued; other chunk kinds are skipped.
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk) {
            // Lookup and insert share one lock, so two loads cannot create separate queues for the
            // same level.
            synchronized (QUEUES) {
                QUEUES.computeIfAbsent(level, k -> new ConcurrentLinkedQueue<>()).add(event.getChunk().m_7697_());
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        Queue<ChunkPos> queue;
        synchronized (QUEUES) { queue = QUEUES.get(level); }
        if (queue != null) {
            // At most 32 chunks are scanned per tick. For example, 100 queued chunks take four
            // ticks (32, 32, 32, 4).
            for (int i = 0; i < 32; i++) {
                ChunkPos pos = queue.poll();
                if (pos == null) break;
                LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
                // If the lookup yields no chunk, the position is dropped without a retry.
                if (chunk == null) continue;
                for (StructureStart start : chunk.m_6633_().values()) {
                    if (!start.m_73603_() || !(start.m_226861_() instanceof KoronaiStructure)) continue;
                    for (StructurePiece piece : start.m_73602_()) {
                        // Design 1 pieces are never registered. Because register ignores known
                        // centers, rescanning a reloaded chunk adds nothing.
                        if (piece instanceof KoronaiPiece p && p.design() >= 2) get(level).register(p);
                    }
                }
            }
        }
        if (level.m_46467_() % 20L == 0L) get(level).spawnReady(level);
    }

    /**
     * Keys the site by the piece's template center. It records the boss seat, the yaw and the
     * horizontal bounds as minX, minZ, maxX, maxZ.
     */
    private void register(KoronaiPiece p) {
        long key = p.local(0, 0, 0).m_121878_();
        if (sites.containsKey(key)) return;
        CompoundTag t = new CompoundTag();
        t.m_128356_("Center", key);
        t.m_128356_("Seat", p.bossAnchor().m_121878_());
        t.m_128350_("Yaw", p.facing());
        BoundingBox b = p.m_73547_();
        t.m_128385_("Bounds", new int[] { b.m_162395_(), b.m_162398_(), b.m_162399_(), b.m_162401_() });
        sites.put(key, t);
        m_77762_();
    }

    private void spawnReady(ServerLevel level) {
        // At most eight sites are processed per call; a site spawns only once all its chunks are loaded.
        int budget = 8;
        for (CompoundTag t : sites.values()) {
            if (t.m_128471_("Spawned")) continue;
            BlockPos c = BlockPos.m_122022_(t.m_128454_("Center"));
            if (!level.m_46805_(c)) continue;
            // Only sites that pass the Spawned and center checks use up the budget, even if they
            // fail later checks. Starting from 8, the ninth such site ends the loop.
            if (budget-- <= 0) break;
            int[] b = t.m_128465_("Bounds");
            boolean loaded = true;
            // Block bounds shifted right by 4 give chunk coordinates. For example, x from -40 to
            // 10 covers chunks -3 through 0.
            for (int x = b[0] >> 4; x <= b[2] >> 4; x++) for (int z = b[1] >> 4; z <= b[3] >> 4; z++) {
                if (level.m_7726_().m_7131_(x, z) == null) loaded = false;
            }
            if (!loaded) continue;
            // The UUID depends only on the level key and the packed center, so it is stable per
            // site. If an entity with that UUID already exists, the site is only marked Spawned.
            UUID id = UUID.nameUUIDFromBytes(("imaginationkiller:koronai:" + level.m_46472_().m_135782_() + ":" + c.m_121878_()).getBytes(StandardCharsets.UTF_8));
            if (level.m_8791_(id) != null) { t.m_128379_("Spawned", true); t.m_128362_("Boss", id); m_77762_(); continue; }
            BlockPos seat = BlockPos.m_122022_(t.m_128454_("Seat"));
            // Spawning waits until the block below the seat passes the solidity check.
            if (!level.m_8055_(seat.m_7495_()).m_280296_()) continue;
            KyknosFighter boss = CombatMod.FIGHTER.get().m_20615_(level);
            if (boss == null) continue;
            boss.m_20084_(id);
            boss.royal.bind(seat, c, t.m_128457_("Yaw"));
            // If adding fails, the site stays unspawned and is retried on a later pass with the
            // same UUID.
            if (!level.m_45786_(boss) || !level.m_7967_(boss)) continue;
            t.m_128379_("Spawned", true);
            t.m_128362_("Boss", id);
            m_77762_();
        }
    }
}
