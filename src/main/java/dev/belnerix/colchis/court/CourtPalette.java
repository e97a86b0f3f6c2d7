/*
 * Lazily reads before/after block cells from the compressed NBT resource
 * belnerix:colchis_court_palette.nbt. For each site it turns them into world positions grouped by
 * chunk, then rewrites those blocks incrementally. Each upgrade call handles at most two loaded,
 * unfinished chunks, records them in the site's paletteChunks and marks CourtData dirty. The site
 * reaches revision 2 once every chunk is recorded. The raw list and the per-site maps are static
 * and shared by all levels until clear() drops them.
 */
package dev.belnerix.colchis.court;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Upgrades bound court sites to palette revision 2, using before/after
 * cells read from the palette resource and applied chunk by chunk.
 */
public final class CourtPalette {
    public record Cell(BlockPos pos, BlockState before, BlockState after) {}

    /**
     * Read once and shared by every level; null until the first read or after clear().
     */
    private static List<Cell> source;
    /**
     * Weak keys let a site's grouped cells drop once nothing else references the site.
     */
    private static final Map<CourtData.Site, Map<Long, List<Cell>>> CACHE = new WeakHashMap<>();

    private static List<Cell> source(ServerLevel level) {
        if (source != null) return source;
        List<Cell> cells = new ArrayList<>();
        try (InputStream stream = level.m_7654_().m_177941_()
                .m_215593_(new ResourceLocation("belnerix", "colchis_court_palette.nbt"))
                .m_215507_()) {
            // Entries is a list of compounds, and each Pos is a list of three ints in template
            // space. Before and After are read as block states against the block registry.
            for (Tag raw : NbtIo.m_128939_(stream).m_128437_("Entries", 10)) {
                CompoundTag row = (CompoundTag) raw;
                ListTag at = row.m_128437_("Pos", 3);
                cells.add(new Cell(new BlockPos(at.m_128763_(0), at.m_128763_(1), at.m_128763_(2)),
                        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), row.m_128469_("Before")),
                        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), row.m_128469_("After"))));
            }
        } catch (IOException error) {
            // A missing or unreadable resource fails the upgrade instead of producing an empty
            // palette.
            throw new IllegalStateException("Cannot read court palette revision 2", error);
        }
        return source = List.copyOf(cells);
    }

    /** Chunk-key -> patch cells in world space for a bound site (cached). */
    public static Map<Long, List<Cell>> patches(ServerLevel level, CourtData.Site site) {
        return CACHE.computeIfAbsent(site, key -> {
            // Insertion order keeps chunks in the order their first cell appears, which is the
            // order upgrade visits them.
            Map<Long, List<Cell>> grouped = new LinkedHashMap<>();
            for (Cell cell : source(level)) {
                // Example: relative (1, 0, 0) under CLOCKWISE_90 becomes (0, 0, 1); with origin
                // (100, 64, 200) that is (100, 64, 201) in chunk (6, 12). States are rotated the
                // same way so their facings match.
                BlockPos world = key.origin.m_121955_(cell.pos().m_7954_(key.rotation));
                grouped.computeIfAbsent(new ChunkPos(world).m_45588_(), ignored -> new ArrayList<>())
                        .add(new Cell(world, cell.before().m_60717_(key.rotation),
                                cell.after().m_60717_(key.rotation)));
            }
            return grouped;
        });
    }

    /**
     * Applies the patch lazily: only already-loaded chunks, at most two per
     * call, and only where the block still matches its captured pre-state.
     */
    public static void upgrade(ServerLevel level, CourtData.Site site) {
        if (site.paletteRevision >= 2) return;
        int budget = 2;
        Map<Long, List<Cell>> patches = patches(level, site);
        for (var entry : patches.entrySet()) {
            if (site.paletteChunks.contains(entry.getKey())) continue;
            ChunkPos chunk = new ChunkPos(entry.getKey());
            // Unloaded chunks are postponed, not loaded, so a call may process fewer than two
            // chunks.
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) continue;
            for (Cell cell : entry.getValue()) {
                // Skip cells holding a block entity, and overwrite only the
                // exact captured pre-state.
                if (level.m_7702_(cell.pos()) == null && level.m_8055_(cell.pos()).equals(cell.before()))
                    level.m_7731_(cell.pos(), cell.after(), 2);
            }
            site.paletteChunks.add(entry.getKey());
            CourtData.get(level).m_77762_();
            // A site with five patched chunks needs at least three calls.
            if (--budget == 0) break;
        }
        // Completion is counted, so it relies on paletteChunks holding only keys of this map. An
        // empty palette completes on the first call.
        if (site.paletteChunks.size() == patches.size()) {
            site.paletteRevision = 2;
            site.paletteChunks.clear();
            CACHE.remove(site);
            CourtData.get(level).m_77762_();
        }
    }

    public static void clear() {
        source = null;
        CACHE.clear();
    }
    private CourtPalette() {}
}
