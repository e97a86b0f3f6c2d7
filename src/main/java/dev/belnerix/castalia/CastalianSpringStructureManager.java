/*
 * Tracks candidate spring anchors per server level, indexed by chunk, and revalidates them against
 * CastalianSpringDetector after a delay. Block changes, chunk loads and per-section scans feed the
 * pending queue through schedule. The level tick drains at most eight due entries into validate,
 * which updates CastalianSpringData and the verified set. Every 20 game ticks each player gets up
 * to 32 visuals of nearby verified, active springs, resent only when the list's hash changes or
 * every 100 ticks.
 */
package dev.belnerix.castalia;

import dev.belnerix.oracle.OracleSounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CastalianSpringStructureManager {
    /** A chunk section queued for a budding-block scan. */
    private record Scan(long chunk, int section) {}

    /**
     * There is one manager per level, created lazily by get. Weak keys let an unreferenced level
     * be collected, and the unload and stopped handlers also remove entries.
     */
    private static final Map<ServerLevel, CastalianSpringStructureManager> MANAGERS = new WeakHashMap<>();
    private final ServerLevel level;
    /**
     * Maps a chunk key to the anchors inside that chunk, so nearbyAnchors only reads a small
     * square of buckets.
     */
    private final Map<Long, Set<BlockPos>> anchors = new HashMap<>();
    /**
     * Maps each anchor to the earliest game time it may be validated. Insertion order decides
     * which due entries tick takes first when more than eight are due.
     */
    private final LinkedHashMap<BlockPos, Long> pending = new LinkedHashMap<>();
    /**
     * Queued sections are handled one per tick, in insertion order. Being a set, a section queued
     * twice is scanned once.
     */
    private final LinkedHashSet<Scan> scans = new LinkedHashSet<>();
    /**
     * Holds anchors whose last validation succeeded and that no nearby change or chunk unload has
     * cleared since. Only these are sent to players.
     */
    private final Set<BlockPos> verified = new HashSet<>();
    private final Map<UUID, Integer> playerHashes = new HashMap<>();
    public long validationCount;
    public long sectionScanCount;

    private CastalianSpringStructureManager(ServerLevel level) { this.level = level; }
    public static CastalianSpringStructureManager get(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, CastalianSpringStructureManager::new);
    }

    /**
     * Adds the position to its chunk's bucket, which makes it visible to nearbyAnchors and to the
     * scans triggered by changed and loaded.
     */
    private void anchor(BlockPos pos) {
        anchors.computeIfAbsent(new ChunkPos(pos).m_45588_(), key -> new HashSet<>()).add(pos.m_7949_());
    }
    public void schedule(BlockPos anchor, int delay) {
        anchor(anchor);
        // Math::min keeps the earliest due time, so rescheduling never postpones a check: pending
        // 105, now 100, delay 10 gives 110, and 105 stays.
        pending.merge(anchor.m_7949_(), level.m_46467_() + delay, Math::min);
    }

    /**
     * Runs only on the server thread and only when the state really changed. Placing
     * Blocks.f_50282_ queues that position itself.
     */
    public static void changed(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        if (before == null || before == after || !level.m_7654_().m_18695_()) return;
        CastalianSpringStructureManager manager = get(level);
        if (after.m_60713_(Blocks.f_50282_)) manager.schedule(pos, 10);
        // Same block, one of the two listed blocks, and an unchanged fluid state means only other
        // properties changed, so nearby anchors are left alone.
        if (before.m_60734_() == after.m_60734_()
                && (after.m_60713_(Blocks.f_50191_) || after.m_60713_(Blocks.f_50050_))
                && before.m_60819_().equals(after.m_60819_())) return;
        // A chunk radius of 1 covers the ±8 horizontal box, because 8 blocks can cross at most one
        // chunk boundary. Matching anchors lose verified status until their revalidation runs.
        for (BlockPos anchor : manager.nearbyAnchors(pos, 1)) {
            if (Math.abs(anchor.m_123341_() - pos.m_123341_()) <= 8 && Math.abs(anchor.m_123343_() - pos.m_123343_()) <= 8
                    && Math.abs(anchor.m_123342_() - pos.m_123342_()) <= 7) {
                manager.verified.remove(anchor);
                manager.schedule(anchor, 10);
            }
        }
    }

    private Collection<BlockPos> nearbyAnchors(BlockPos pos, int chunkRadius) {
        HashSet<BlockPos> result = new HashSet<>();
        // An arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1, not 0.
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        for (int x = cx - chunkRadius; x <= cx + chunkRadius; x++) {
            for (int z = cz - chunkRadius; z <= cz + chunkRadius; z++) {
                Set<BlockPos> set = anchors.get(ChunkPos.m_45589_(x, z));
                if (set != null) result.addAll(set);
            }
        }
        return result;
    }

    /**
     * Tries rotations 0 to 3 and takes the first COMPLETE one. The data is flagged only when the
     * spring becomes active or changes rotation, and the effects play only on that transition when
     * animate is set.
     */
    public CastalianSpringData.Spring validate(BlockPos pos, boolean animate) {
        CastalianSpringData data = CastalianSpringData.get(level);
        CastalianSpringData.Spring old = data.springs.get(pos);
        boolean unknown = false;
        validationCount++;
        for (int rotation = 0; rotation < 4; rotation++) {
            CastalianSpringDetector.Result result = CastalianSpringDetector.check(level, pos, rotation);
            // An unloaded area for any rotation makes the failure inconclusive, which keeps the
            // anchor indexed below.
            if (result == CastalianSpringDetector.Result.UNLOADED) unknown = true;
            else if (result == CastalianSpringDetector.Result.COMPLETE) {
                boolean newly = old == null || !old.active;
                if (old == null) { old = new CastalianSpringData.Spring(pos, rotation, true); data.springs.put(pos, old); }
                if (newly || old.rotation != rotation) { old.active = true; old.rotation = rotation; data.m_77762_(); }
                anchor(pos); verified.add(pos);
                if (newly && animate) {
                    CastalianSpringNetwork.near(level, CastalianSpringDetector.center(pos, rotation), 1,
                            CastalianSpringNetwork.visual(level, pos, rotation));
                    level.m_5594_(null, pos, OracleSounds.ORACLE_ALTAR_AWAKEN, SoundSource.BLOCKS, 0.8F, 1.12F);
                }
                return old;
            }
        }
        verified.remove(pos);
        // The spring is deactivated only when its stored rotation's area is loaded, so unloaded
        // terrain never switches a spring off.
        if (old != null && CastalianSpringDetector.loaded(level, pos, old.rotation) && old.active) {
            old.active = false; data.m_77762_();
        }
        // The index entry is dropped only when no saved record exists, nothing was unloaded, and
        // the block is no longer Blocks.f_50282_.
        if (old == null && !unknown && level.m_46805_(pos) && !level.m_8055_(pos).m_60713_(Blocks.f_50282_)) {
            Set<BlockPos> index = anchors.get(new ChunkPos(pos).m_45588_());
            if (index != null) index.remove(pos);
        }
        return null;
    }

    /**
     * Returns an active spring whose pool box contains the point, after rechecking its stored
     * rotation. A stale spring is revalidated without effects and skipped. Overlapping pools are
     * visited in HashSet order.
     */
    public CastalianSpringData.Spring atWater(Vec3 point) {
        CastalianSpringData data = CastalianSpringData.get(level);
        for (BlockPos anchor : nearbyAnchors(BlockPos.m_274446_(point), 1)) {
            CastalianSpringData.Spring spring = data.springs.get(anchor);
            if (spring != null && spring.active && CastalianSpringDetector.pool(anchor, spring.rotation).m_82390_(point)) {
                if (CastalianSpringDetector.check(level, anchor, spring.rotation) != CastalianSpringDetector.Result.COMPLETE) { validate(anchor, false); continue; }
                return spring;
            }
        }
        return null;
    }

    /**
     * Queues every section whose m_63002_ test finds Blocks.f_50282_, then reschedules anchors
     * within one chunk. Saved springs are rescheduled too, because unloading dropped their chunk's
     * index bucket. This loop visits every saved spring in the level.
     */
    private void loaded(LevelChunk chunk) {
        long key = chunk.m_7697_().m_45588_();
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].m_63002_(state -> state.m_60713_(Blocks.f_50282_))) scans.add(new Scan(key, i));
        }
        // Only the x and z of this position matter to nearbyAnchors.
        for (BlockPos anchor : nearbyAnchors(chunk.m_7697_().m_151394_(level.m_141937_()), 1)) {
            schedule(anchor, 20);
        }
        for (CastalianSpringData.Spring spring : CastalianSpringData.get(level).springs.values()) {
            if (Math.abs((spring.anchor.m_123341_() >> 4) - chunk.m_7697_().f_45578_) <= 1
                    && Math.abs((spring.anchor.m_123343_() >> 4) - chunk.m_7697_().f_45579_) <= 1) {
                schedule(spring.anchor, 20);
            }
        }
    }

    private void tick() {
        if (!scans.isEmpty()) {
            Iterator<Scan> iterator = scans.iterator();
            // Only one section is scanned per tick, which spreads the 4096-block loop over ticks.
            Scan scan = iterator.next(); iterator.remove();
            ChunkPos cp = new ChunkPos(scan.chunk);
            // A chunk that is no longer available makes the scan be dropped without counting it.
            LevelChunk chunk = level.m_7726_().m_7131_(cp.f_45578_, cp.f_45579_);
            if (chunk != null) {
                sectionScanCount++;
                // The section's world base Y: with a minimum build height of -64, section 5 starts
                // at -64 + 80 = 16.
                int y0 = level.m_141937_() + scan.section * 16;
                LevelChunkSection section = chunk.m_7103_()[scan.section];
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                    if (section.m_62982_(x, y, z).m_60713_(Blocks.f_50282_))
                        schedule(new BlockPos(cp.m_45604_() + x, y0 + y, cp.m_45605_() + z), 10);
                }
            }
        }
        // Due anchors are collected first so that pending is not changed while it is iterated.
        // Entries not yet due are skipped rather than blocking the ones behind them.
        int budget = 8; ArrayList<BlockPos> due = new ArrayList<>();
        for (Map.Entry<BlockPos, Long> entry : pending.entrySet()) {
            if (entry.getValue() > level.m_46467_()) continue;
            due.add(entry.getKey()); if (--budget == 0) break;
        }
        for (BlockPos anchor : due) { pending.remove(anchor); validate(anchor, true); }
        // Runs once every 20 game ticks, for each player in this level.
        if (level.m_46467_() % 20L == 0L) for (ServerPlayer player : level.m_6907_()) {
            ListTag list = new ListTag();
            CastalianSpringData data = CastalianSpringData.get(level);
            for (BlockPos anchor : nearbyAnchors(player.m_20183_(), 3)) {
                CastalianSpringData.Spring spring = data.springs.get(anchor);
                if (spring == null || !spring.active || !verified.contains(anchor)) continue;
                // This is a squared comparison, so the limit is 48 blocks (2304 squared).
                if (player.m_20238_(anchor.m_252807_()) > 48.0 * 48.0) continue;
                if (!CastalianSpringDetector.loaded(level, anchor, spring.rotation)) continue;
                list.add(CastalianSpringNetwork.visual(level, anchor, spring.rotation));
                if (list.size() >= 32) break;
            }
            int hash = list.hashCode();
            // put returns the previous hash, which is null on the first pass and so always sends.
            // The forced send every 100 ticks always lands on a 20-tick pass. An empty list is
            // still sent when it differs.
            if (!Objects.equals(playerHashes.put(player.m_20148_(), hash), hash) || level.m_46467_() % 100L == 0L) {
                CompoundTag nbt = new CompoundTag();
                nbt.m_128359_("dimension", level.m_46472_().m_135782_().toString());
                nbt.m_128365_("springs", list);
                CastalianSpringNetwork.send(player, 0, nbt);
            }
        }
    }

    /**
     * Defers the work to the server executor instead of running it inside the load event.
     */
    @SubscribeEvent public static void chunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk)
            level.m_7654_().execute(() -> get(level).loaded(chunk));
    }
    @SubscribeEvent public static void chunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Uses MANAGERS.get rather than get, so unloading never creates a manager. Pending
            // entries are kept, and they clear verified status along with the scans and the
            // bucket.
            CastalianSpringStructureManager manager = MANAGERS.get(level);
            if (manager == null) return;
            long key = event.getChunk().m_7697_().m_45588_();
            manager.scans.removeIf(scan -> scan.chunk == key);
            manager.anchors.remove(key);
            manager.verified.removeIf(anchor -> Math.abs((anchor.m_123341_() >> 4) - event.getChunk().m_7697_().f_45578_) <= 1
                    && Math.abs((anchor.m_123343_() >> 4) - event.getChunk().m_7697_().f_45579_) <= 1);
        }
    }
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) get(level).tick();
    }
    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) MANAGERS.remove(level);
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { MANAGERS.clear(); }

    private CastalianSpringStructureManager() {
        throw new AssertionError();
    }
}
