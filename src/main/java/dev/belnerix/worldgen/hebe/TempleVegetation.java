/*
 * Answers, for ore and block placement during generation, whether a position falls inside
 * protected structures. protectedStarts gathers forge chamber and bronze piece boxes per chunk,
 * and these are held in a per-thread cache shared by oreIntersectsForge and blocks. The cache is
 * keyed by packed chunk position and is cleared whenever a different region object is seen. blocks
 * also keeps blocks in two tags out of temple and sleeping-wood starts, which it looks up afresh
 * through the structure manager. While PLACING is true on a thread, both checks answer false.
 */
package dev.belnerix.worldgen.hebe;

import dev.belnerix.bronze.BronzeStructure;
import dev.belnerix.sleepingwood.SleepingWoodStructure;
import dev.belnerix.worldgen.forge.ForgeChamberStructure;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Keeps generation features out of protected forge, bronze and temple structures. */
public final class TempleVegetation {
    /**
     * Per-thread, so a bypass on one generation thread leaves the others checking.
     */
    public static final ThreadLocal<Boolean> PLACING = ThreadLocal.withInitial(() -> false);

    /** Per-thread piece bounds of protected structures by chunk, reset when the region changes. */
    private static final class Cache {
        /**
         * Held weakly, so the cache does not keep an old region alive; it is compared by identity
         * against each call's region.
         */
        WeakReference<WorldGenRegion> region = new WeakReference<>(null);
        final Map<Long, List<BoundingBox>> chunks = new HashMap<>();
    }

    private static final ThreadLocal<Cache> FORGE_BOUNDS = ThreadLocal.withInitial(Cache::new);

    public static boolean oreIntersectsForge(WorldGenRegion region, BlockPos origin, int size) {
        if (PLACING.get()) return false;
        // Reach grows with vein size: size 9 gives ceil(1.6875) = 2, plus 8, for a radius of 10
        // blocks around origin.
        int radius = (int) Math.ceil(size * 3.0 / 16.0) + 8;
        var reach = new BoundingBox(origin.m_123341_() - radius, origin.m_123342_() - radius,
                origin.m_123343_() - radius, origin.m_123341_() + radius, origin.m_123342_() + radius,
                origin.m_123343_() + radius);
        region.m_6018_().m_215010_().m_220468_(region);
        var cache = FORGE_BOUNDS.get();
        // A change of region clears every cached chunk before any lookup.
        if (cache.region.get() != region) {
            cache.region = new WeakReference<>(region);
            cache.chunks.clear();
        }
        // Visits every chunk the reach cube overlaps, skipping those for which region.m_7232_
        // fails.
        for (int x = reach.m_162395_() >> 4; x <= reach.m_162399_() >> 4; x++) for (int z = reach.m_162398_() >> 4; z <= reach.m_162401_() >> 4; z++) {
            if (!region.m_7232_(x, z)) continue;
            var chunk = new ChunkPos(x, z);
            // Each chunk's boxes are built once per region and thread and stored as an immutable
            // list.
            var boxes = cache.chunks.computeIfAbsent(chunk.m_45588_(), key -> {
                var list = new ArrayList<BoundingBox>();
                for (StructureStart start : protectedStarts(region, chunk)) {
                    if (!start.m_73603_()) continue;
                    for (StructurePiece piece : start.m_73602_()) list.add(piece.m_73547_());
                }
                return List.copyOf(list);
            });
            for (BoundingBox box : boxes) {
                // Any overlap between a protected piece and the reach cube returns true.
                if (box.m_71049_(reach)) return true;
            }
        }
        return false;
    }

    public static boolean blocks(WorldGenRegion region, BlockPos pos, BlockState state) {
        // Positions failing region.m_180807_ are never blocked.
        if (PLACING.get() || !region.m_180807_(pos)) return false;
        StructureManager structures = region.m_6018_().m_215010_().m_220468_(region);
        var cache = FORGE_BOUNDS.get();
        if (cache.region.get() != region) {
            cache.region = new WeakReference<>(region);
            cache.chunks.clear();
        }
        var boxes = cache.chunks.computeIfAbsent(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4), key -> {
            var list = new ArrayList<BoundingBox>();
            for (StructureStart start : protectedStarts(region, new ChunkPos(pos))) {
                if (!start.m_73603_()) continue;
                for (StructurePiece piece : start.m_73602_()) list.add(piece.m_73547_());
            }
            return List.copyOf(list);
        });
        // Forge and bronze pieces block every state, whatever its tags.
        for (BoundingBox box : boxes) {
            if (box.m_71051_(pos)) return true;
        }
        // Temples only keep out blocks in these two tags.
        if (!state.m_204336_(BlockTags.f_13106_) && !state.m_204336_(BlockTags.f_13035_)) return false;
        // Past the tag filter, only HebeTempleStructure, TempleStructure and SleepingWoodStructure
        // starts at pos are considered.
        for (Structure structure : structures.m_220522_(pos).keySet()) {
            if (!(structure instanceof HebeTempleStructure || structure instanceof TempleStructure
                    || structure instanceof SleepingWoodStructure)) continue;
            var start = structures.m_220494_(pos, structure);
            // Temples test the start's overall box, not its individual pieces.
            if (start.m_73603_() && start.m_73601_().m_71051_(pos)) return true;
        }
        return false;
    }

    /** Valid forge chamber and bronze starts that start in or reference the given chunk. */
    private static List<StructureStart> protectedStarts(WorldGenRegion region, ChunkPos pos) {
        // A null chunk yields no starts.
        ChunkAccess chunk = region.m_6522_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62316_, false);
        if (chunk == null) return List.of();
        // Insertion-ordered set, so a start reached both by reference and directly is listed once.
        var starts = new LinkedHashSet<StructureStart>();
        // Follows each reference of a forge or bronze structure to the chunk holding its start,
        // skipping chunks the region lacks or returns as null.
        for (Map.Entry<Structure, LongSet> entry : chunk.m_62769_().entrySet()) {
            Structure structure = entry.getKey();
            if (!(structure instanceof ForgeChamberStructure || structure instanceof BronzeStructure)) continue;
            LongIterator iterator = entry.getValue().iterator();
            while (iterator.hasNext()) {
                long reference = iterator.nextLong();
                var at = new ChunkPos(reference);
                if (!region.m_7232_(at.f_45578_, at.f_45579_)) continue;
                ChunkAccess source = region.m_6522_(at.f_45578_, at.f_45579_, ChunkStatus.f_62315_, false);
                if (source == null) continue;
                StructureStart start = source.m_213652_(structure);
                if (start != null && start.m_73603_()) starts.add(start);
            }
        }
        // Starts held by the chunk itself are added as well.
        for (Map.Entry<Structure, StructureStart> entry : chunk.m_6633_().entrySet()) {
            if (!(entry.getKey() instanceof ForgeChamberStructure || entry.getKey() instanceof BronzeStructure)
                    || !entry.getValue().m_73603_()) continue;
            starts.add(entry.getValue());
        }
        return List.copyOf(starts);
    }

    private TempleVegetation() {}
}
