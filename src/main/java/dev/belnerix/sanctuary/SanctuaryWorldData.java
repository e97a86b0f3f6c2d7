/*
 * Persists per-world sanctuary state in the overworld's saved-data storage under FILE: the arrival
 * point, first-initialization details, an environment version and a map of region plans keyed by
 * id. Each mutator marks the data dirty so the storage writes it again. load and m_7176_ are the
 * read and write halves of the same tag layout. Region plans are capped at 256 both when added and
 * when loaded.
 */
package dev.belnerix.sanctuary;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Obtain instances through get(), so every caller shares the one stored copy.
 */
public final class SanctuaryWorldData extends SavedData {
    public static final String FILE = "belnerix_olympus_sanctuary";
    private BlockPos arrival;
    private boolean initialized;
    private boolean temporaryPlatform;
    private long initializedAt;
    private int environmentVersion;
    public int environmentVersion() { return environmentVersion; }
    public void environmentVersion(int version) {
        environmentVersion = version;
        m_77762_();
    }

    /**
     * A square area on X and Z around anchor, with radius from 1 to 1,000,000; any other radius
     * throws.
     */
    public record RegionPlan(ResourceLocation id, BlockPos anchor, int radius, long salt) {
        public RegionPlan(ResourceLocation id, BlockPos anchor, int radius, long salt) {
            anchor = anchor.m_7949_();
            if (radius < 1 || radius > 1_000_000) throw new IllegalArgumentException("Region radius");
            this.id = id;
            this.anchor = anchor;
            this.radius = radius;
            this.salt = salt;
        }

        /**
         * Uses long differences so coordinates near the int limits cannot overflow; e.g. anchor X
         * 2,000,000,000 and point X -2,000,000,000 differ by 4,000,000,000. Y is ignored.
         */
        public boolean contains(BlockPos p) {
            return Math.abs((long) p.m_123341_() - anchor.m_123341_()) <= radius &&
                    Math.abs((long) p.m_123343_() - anchor.m_123343_()) <= radius;
        }

        /**
         * XOR mixing gives each region its own seed from the world seed; equal inputs always give
         * the same seed.
         */
        public long placementSeed(long worldSeed) {
            return worldSeed ^ salt ^ anchor.m_121878_() ^ id.hashCode();
        }
    }

    private final Map<ResourceLocation, RegionPlan> regions = new LinkedHashMap<>();

    public static SanctuaryWorldData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SanctuaryWorldData::load, SanctuaryWorldData::new, FILE);
    }

    public BlockPos arrival() { return arrival; }
    public boolean initialized() { return initialized; }
    public boolean temporaryPlatform() { return temporaryPlatform; }
    public long initializedAt() { return initializedAt; }

    /**
     * initializedAt and temporaryPlatform are fixed by the first call; later calls move only the
     * arrival point.
     */
    public void arrival(BlockPos p, boolean platform, long now) {
        arrival = p.m_7949_();
        if (!initialized) {
            initializedAt = now;
            temporaryPlatform = platform;
        }
        initialized = true;
        m_77762_();
    }

    public Map<ResourceLocation, RegionPlan> regions() { return Collections.unmodifiableMap(regions); }

    /**
     * Replacing an existing id is allowed even at 256 plans; only a new id beyond the cap throws.
     */
    public void plan(MinecraftServer server, RegionPlan plan) {
        if (!server.m_18695_()) throw new IllegalStateException("Region plans belong to the server thread");
        if (regions.size() >= 256 && !regions.containsKey(plan.id())) {
            throw new IllegalStateException("Region plan limit");
        }
        regions.put(plan.id(), plan);
        m_77762_();
    }

    /**
     * Missing keys read as 0 or false, so an empty tag gives uninitialized data with no arrival
     * and no regions.
     */
    public static SanctuaryWorldData load(CompoundTag tag) {
        SanctuaryWorldData data = new SanctuaryWorldData();
        data.environmentVersion = tag.m_128451_("EnvironmentVersion");
        data.initialized = tag.m_128471_("Initialized");
        data.temporaryPlatform = tag.m_128471_("TemporaryPlatform");
        data.initializedAt = tag.m_128454_("InitializedAt");
        // 4 is the long tag type
        if (tag.m_128425_("Arrival", 4)) {
            data.arrival = BlockPos.m_122022_(tag.m_128454_("Arrival"));
        }
        // 10 is the compound tag type
        for (Tag raw : tag.m_128437_("Regions", 10)) {
            // Malformed save data must not allocate an unbounded in-memory index.
            if (data.regions.size() >= 256) break;
            CompoundTag regionTag = (CompoundTag) raw;
            ResourceLocation id = ResourceLocation.m_135820_(regionTag.m_128461_("Id"));
            int radius = regionTag.m_128451_("Radius");
            // Invalid entries are skipped here rather than letting the RegionPlan constructor
            // throw. A repeated id replaces the earlier entry and does not add to the 256 count.
            if (id != null && radius > 0 && radius <= 1_000_000) {
                data.regions.put(id, new RegionPlan(id, BlockPos.m_122022_(regionTag.m_128454_("Anchor")),
                        radius, regionTag.m_128454_("Salt")));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Version", 1);
        tag.m_128405_("EnvironmentVersion", environmentVersion);
        tag.m_128379_("Initialized", initialized);
        tag.m_128379_("TemporaryPlatform", temporaryPlatform);
        tag.m_128356_("InitializedAt", initializedAt);
        if (arrival != null) tag.m_128356_("Arrival", arrival.m_121878_());
        ListTag list = new ListTag();
        regions.values().forEach(region -> {
            CompoundTag regionTag = new CompoundTag();
            regionTag.m_128359_("Id", region.id().toString());
            regionTag.m_128356_("Anchor", region.anchor().m_121878_());
            regionTag.m_128405_("Radius", region.radius());
            regionTag.m_128356_("Salt", region.salt());
            list.add(regionTag);
        });
        tag.m_128365_("Regions", list);
        return tag;
    }
}
