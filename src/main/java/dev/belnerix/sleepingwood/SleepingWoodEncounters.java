/*
 * Keeps a saved registry of Sleeping Wood structure sites for each level and spawns each site's
 * Orion boss once its area is loaded. Sites reach the registry two ways: placed queues the anchors
 * of newly placed structures, and chunk load events queue chunks whose structure starts get
 * scanned. The level tick drains at most sixteen entries from each queue per tick, and every
 * twenty ticks spawnReady visits a round-robin slice of sites. Each site record holds its rotation
 * and bounds plus the flags that the spawn and checkpoint paths read and write.
 */
package dev.belnerix.sleepingwood;

import dev.belnerix.orion.OrionEntity;
import dev.belnerix.orion.OrionModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Persistent structure registry plus bounded chunk work.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class SleepingWoodEncounters extends SavedData {
    /**
     * Insertion order keeps the round-robin cursor in spawnReady stable; each key is the packed
     * origin, the same long that is stored as Origin.
     */
    private final Map<Long, CompoundTag> sites = new LinkedHashMap<>();
    /**
     * Next position in the site list for spawnReady; it is taken modulo the current site count, so
     * it stays usable as sites are added.
     */
    private int cursor;
    /**
     * Weak keys let an unloaded level drop its pending work; the map is synchronized and each
     * queue is concurrent, so adding to and draining a queue need no shared lock.
     */
    private static final Map<ServerLevel, Queue<ChunkPos>> QUEUES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<ServerLevel, Queue<SleepingWoodAnchors>> PLACED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Queues a freshly placed structure for registration on a later level tick. */
    public static void placed(ServerLevel level, SleepingWoodAnchors anchors) {
        synchronized (PLACED) {
            PLACED.computeIfAbsent(level, ignored -> new ConcurrentLinkedQueue<>()).add(anchors);
        }
    }

    public static SleepingWoodEncounters get(ServerLevel level) {
        return level.m_8895_().m_164861_(SleepingWoodEncounters::load,
                SleepingWoodEncounters::new, "belnerix_sleeping_wood_encounters");
    }

    public static SleepingWoodEncounters load(CompoundTag tag) {
        SleepingWoodEncounters data = new SleepingWoodEncounters();
        // Reads each compound entry (tag type 10) and keys it by its Origin; if two entries share
        // an origin, the later one is kept.
        for (Tag raw : tag.m_128437_("Sites", 10)) {
            CompoundTag site = (CompoundTag) raw;
            data.sites.put(site.m_128454_("Origin"), site.m_6426_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        sites.values().forEach(site -> list.add(site.m_6426_()));
        tag.m_128365_("Sites", list);
        return tag;
    }

    public static UUID bossId(ServerLevel level, BlockPos origin) {
        // A name-based UUID built from the dimension id and the packed origin, so a site yields
        // the same boss id across restarts and spawnReady can find an existing boss instead of
        // spawning a second one.
        return UUID.nameUUIDFromBytes(("belnerix:sleeping_wood:"
                + level.m_46472_().m_135782_() + ":" + origin.m_121878_()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first registration of an origin wins; later calls for the same origin, from either the
     * placement path or the chunk-scan path, change nothing.
     */
    public void register(SleepingWoodAnchors anchors, BoundingBox bounds) {
        if (sites.containsKey(anchors.origin().m_121878_())) {
            return;
        }
        CompoundTag site = new CompoundTag();
        site.m_128356_("Origin", anchors.origin().m_121878_());
        site.m_128359_("Rotation", anchors.rotation().name());
        // spawnReady reads indices 0 and 3 as the x range and indices 2 and 5 as the z range to
        // find the chunks the site covers.
        site.m_128385_("Bounds", new int[] {bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_(), bounds.m_162400_(), bounds.m_162401_()});
        sites.put(anchors.origin().m_121878_(), site);
        m_77762_();
    }

    public CompoundTag site(BlockPos origin) {
        CompoundTag site = sites.get(origin.m_121878_());
        return site == null ? null : site.m_6426_();
    }

    /** Stores the encounter snapshot on the site record and marks it defeated once finished. */
    public static void checkpoint(OrionEntity orion, CompoundTag encounter) {
        // Only server-side entities whose encounter is bound to anchors have a site to update; an
        // origin that was never registered is ignored.
        if (!(orion.m_9236_() instanceof ServerLevel level) || !orion.encounter.bound()) {
            return;
        }
        SleepingWoodEncounters data = get(level);
        CompoundTag site = data.sites.get(orion.encounter.anchors().origin().m_121878_());
        if (site != null) {
            site.m_128365_("Encounter", encounter.m_6426_());
            if (orion.encounter.finished()) {
                site.m_128379_("Defeated", true);
            }
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk) {
            synchronized (QUEUES) {
                QUEUES.computeIfAbsent(level, ignored -> new ConcurrentLinkedQueue<>()).add(event.getChunk().m_7697_());
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Queue<SleepingWoodAnchors> placed;
        synchronized (PLACED) {
            placed = PLACED.get(level);
        }
        if (placed != null) {
            // A cap of sixteen anchors per tick limits template lookups; the remaining anchors
            // wait for later ticks.
            for (int i = 0; i < 16; i++) {
                SleepingWoodAnchors anchors = placed.poll();
                if (anchors == null) {
                    break;
                }
                SleepingWoodEncounters data = get(level);
                if (!data.sites.containsKey(anchors.origin().m_121878_())) {
                    BoundingBox bounds = null;
                    // The site bounds are the union of each module template's box at its rotated
                    // offset; modules with a missing template are skipped, and if no template is
                    // found the polled anchors are dropped without being registered.
                    for (SleepingWoodPiece.Module module : SleepingWoodPiece.MODULES) {
                        Optional<StructureTemplate> template = level.m_215082_().m_230407_(module.id());
                        if (template.isEmpty()) {
                            continue;
                        }
                        BlockPos offset = module.offset();
                        BoundingBox box = template.get().m_74633_(SleepingWoodPiece.settings(anchors.rotation()),
                                anchors.block(offset.m_123341_(), offset.m_123342_(), offset.m_123343_()));
                        bounds = bounds == null ? box : BoundingBox.m_162388_(List.of(bounds, box)).orElseThrow();
                    }
                    if (bounds != null) {
                        data.register(anchors, bounds);
                    }
                }
            }
        }
        Queue<ChunkPos> queue;
        synchronized (QUEUES) {
            queue = QUEUES.get(level);
        }
        if (queue != null) {
            for (int i = 0; i < 16; i++) {
                ChunkPos position = queue.poll();
                if (position == null) {
                    break;
                }
                LevelChunk chunk = level.m_7726_().m_7131_(position.f_45578_, position.f_45579_);
                if (chunk == null) {
                    continue;
                }
                for (StructureStart start : chunk.m_6633_().values()) {
                    // Only starts that pass m_73603_ and belong to SleepingWoodStructure are
                    // registered, using the first SleepingWoodPiece for the anchors and the whole
                    // start's box for the bounds.
                    if (!start.m_73603_() || !(start.m_226861_() instanceof SleepingWoodStructure)) {
                        continue;
                    }
                    for (StructurePiece piece : start.m_73602_()) {
                        if (piece instanceof SleepingWoodPiece module) {
                            get(level).register(module.anchors(), start.m_73601_());
                            break;
                        }
                    }
                }
            }
        }
        if (level.m_46467_() % 20L == 0L) {
            get(level).spawnReady(level);
        }
    }

    public void spawnReady(ServerLevel level) {
        List<CompoundTag> allSites = new ArrayList<>(sites.values());
        if (allSites.isEmpty()) {
            return;
        }
        int vegetationRepairs = 0;
        // Visits at most sixteen sites per call, continuing from where the last call stopped: with
        // 40 sites and the cursor at 30, it visits indices 30 to 39 and then 0 to 5, and the next
        // call starts at index 6.
        for (int n = 0; n < Math.min(16, allSites.size()); n++) {
            CompoundTag site = allSites.get(cursor++ % allSites.size());
            // If the increment overflows to a negative value, the cursor restarts at zero.
            if (cursor < 0) {
                cursor = 0;
            }
            // Sites below vegetation revision 1 still need repair even after their boss has
            // spawned or been defeated, so they are not skipped here.
            boolean vegetation = site.m_128451_("VegetationRevision") < 1;
            if (!vegetation && (site.m_128471_("Spawned") || site.m_128471_("Defeated"))) {
                continue;
            }
            int[] values = site.m_128465_("Bounds");
            if (values.length != 6) {
                continue;
            }
            boolean loaded = true;
            // Bounds are turned into chunk coordinates by shifting right four bits; every chunk
            // they touch must be loaded, or the site waits for a later pass.
            for (int x = values[0] >> 4; x <= values[3] >> 4; x++) {
                for (int z = values[2] >> 4; z <= values[5] >> 4; z++) {
                    if (level.m_7726_().m_7131_(x, z) == null) {
                        loaded = false;
                    }
                }
            }
            if (!loaded) {
                continue;
            }
            SleepingWoodAnchors anchors = new SleepingWoodAnchors(BlockPos.m_122022_(site.m_128454_("Origin")),
                    Rotation.valueOf(site.m_128461_("Rotation")));
            if (vegetation) {
                // At most one vegetation repair runs per call; a failed repair leaves the revision
                // unset, so the repair is tried again later.
                if (vegetationRepairs >= 1 || !SleepingWoodVegetation.repair(level, anchors)) {
                    continue;
                }
                vegetationRepairs++;
                site.m_128405_("VegetationRevision", 1);
                m_77762_();
            }
            if (site.m_128471_("Spawned") || site.m_128471_("Defeated")) {
                continue;
            }
            UUID id = bossId(level, anchors.origin());
            // If an entity already holds this site's UUID, the boss exists, so the site is marked
            // spawned and no duplicate is created.
            if (level.m_8791_(id) != null) {
                site.m_128379_("Spawned", true);
                site.m_128362_("Boss", id);
                m_77762_();
                continue;
            }
            OrionEntity orion = OrionModule.ORION.get().m_20615_(level);
            if (orion == null) {
                continue;
            }
            orion.m_20084_(id);
            orion.m_7678_(anchors.seat().f_82479_, anchors.seat().f_82480_, anchors.seat().f_82481_,
                    anchors.yaw(), 0.0F);
            // The blocks containing points 0.01 below and 0.99 above the seat must both pass
            // m_280296_, and neither the seated box nor a 1.2-wide, 4.19-tall box at the final
            // standing point may collide.
            BlockPos foot = BlockPos.m_274446_(anchors.seat().m_82520_(0.0, -0.01, 0.0));
            orion.encounter.bind(anchors, id);
            Vec3 stand = anchors.standing();
            double radius = 0.6f;
            AABB standingBox = new AABB(stand.f_82479_ - radius, stand.f_82480_, stand.f_82481_ - radius,
                    stand.f_82479_ + radius, stand.f_82480_ + 4.19f, stand.f_82481_ + radius);
            BlockPos seatSupport = BlockPos.m_274446_(anchors.seat().m_82520_(0.0, 0.99, 0.0));
            // Spawned, Boss and Dimension are written only after every check passes and the entity
            // has been added; otherwise the site stays eligible and is tried again on a later
            // pass.
            if (level.m_8055_(foot).m_280296_() && level.m_8055_(seatSupport).m_280296_()
                    && level.m_45756_(orion, orion.m_20191_()) && level.m_45756_(orion, standingBox)
                    && level.m_6857_().m_61935_(orion.m_20191_()) && level.m_7967_(orion)) {
                site.m_128379_("Spawned", true);
                site.m_128362_("Boss", id);
                site.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
                m_77762_();
            }
        }
    }
}
