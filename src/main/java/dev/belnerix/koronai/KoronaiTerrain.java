/*
 * Decides whether a chunk can host the koronai template and where to place it. evaluate runs its
 * checks in this order: biome at the chunk center, center ground height against sea level, ocean
 * biomes on rings around the center, then a 7 by 7 height sample. It returns empty at the first
 * failure, and every outcome is counted in METRICS. On success, the rotated template is centered
 * on the chunk center and its origin is set five blocks below the chosen floor.
 */
package dev.belnerix.koronai;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class KoronaiTerrain {
    public static final int MAX_FILL = 6;
    public static final int MAX_CUT = 3;

    /**
     * low and high are the lowest and highest sampled ground heights, and floor is the chosen
     * floor Y. center sits at floor height.
     */
    public record Site(BlockPos origin, BlockPos center, BoundingBox bounds, int low, int high, int floor) {}

    /**
     * Counters are keyed by rejection reason or "accepted". The concurrent map and LongAdders keep
     * counts correct when several evaluations run at once.
     */
    public static final Map<String, LongAdder> METRICS = new ConcurrentHashMap<>();

    private static void count(String key) {
        METRICS.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    private static int ground(Structure.GenerationContext c, int x, int z) {
        // Returns the OCEAN_FLOOR_WG height minus one, which is the topmost block that heightmap
        // counts, ignoring water.
        return c.f_226622_().m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, c.f_226629_(), c.f_226624_()) - 1;
    }

    /**
     * Checks whether the chunk is a usable coastal site and computes the placement;
     * each outcome is counted in METRICS.
     */
    public static Optional<Site> evaluate(Structure.GenerationContext c, StructureTemplate template, Rotation rotation) {
        int cx = c.f_226628_().m_151390_();
        int cz = c.f_226628_().m_151393_();
        int sea = c.f_226622_().m_6337_();
        int mid = ground(c, cx, cz);
        // The biome is sampled in quart coordinates (block >> 2) at the higher of center ground
        // and sea level.
        if (!c.f_226630_().test(c.f_226623_().m_203407_(cx >> 2, Math.max(mid, sea) >> 2, cz >> 2, c.f_226624_().m_224579_()))) { count("biome"); return Optional.empty(); }
        // For example, with sea at 63, center heights from 54 through 72 pass.
        if (mid < sea - 9 || mid > sea + 9) { count("center_height"); return Optional.empty(); }
        // Require an ocean biome at one of the probes on three rings around the center.
        boolean ocean = false;
        for (int radius : new int[] { 24, 56, 88 }) {
            for (int[] d : new int[][] { {1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1} }) {
                // Diagonal probes scale both axes by the radius, so at radius 24 they lie about 34
                // blocks away.
                int x = cx + d[0] * radius, z = cz + d[1] * radius;
                if (c.f_226623_().m_203407_(x >> 2, sea >> 2, z >> 2, c.f_226624_().m_224579_()).m_203656_(BiomeTags.f_207603_)) { ocean = true; break; }
            }
            if (ocean) break;
        }
        if (!ocean) { count("not_coastal"); return Optional.empty(); }
        // Center the rotated template footprint horizontally on the chunk center.
        BoundingBox local = template.m_74633_(new StructurePlaceSettings().m_74379_(rotation), BlockPos.f_121853_);
        // Moves the box midpoint onto (cx, cz). For example, a box spanning x 0..38 has midpoint
        // 19, so origin x = cx - 19.
        BlockPos horizontal = new BlockPos(cx - (local.m_162395_() + local.m_162399_()) / 2, 0, cz - (local.m_162398_() + local.m_162401_()) / 2);
        BoundingBox bounds = template.m_74633_(new StructurePlaceSettings().m_74379_(rotation), horizontal);
        int[] heights = new int[49]; int index = 0, low = Integer.MAX_VALUE, high = Integer.MIN_VALUE, land = 0;
        // 49 samples spaced across 19 blocks each way from the center.
        for (int dx : new int[] { -19, -13, -6, 0, 6, 13, 19 }) {
            for (int dz : new int[] { -19, -13, -6, 0, 6, 13, 19 }) {
                int h = ground(c, cx + dx, cz + dz); heights[index++] = h; low = Math.min(low, h); high = Math.max(high, h);
                if (h >= sea - 1) land++;
            }
        }
        // Fewer than 3 samples at or above sea - 1 counts as open sea.
        if (land < 3) { count("open_sea"); return Optional.empty(); }
        // After sorting, index 24 holds the median of the 49 samples.
        Arrays.sort(heights);
        // Floor sits above sea level, at least one above the median sample and within three of the highest.
        int floor = Math.max(sea + 2, Math.max(heights[24] + 1, high - 3));
        // Worked case with sea 63, median 64, high 66: floor = max(65, 65, 63) = 65. It passes
        // when high ≤ 68 and low ≥ 54.
        if (floor > sea + 9 || high > floor + 3 || low < floor - 5 - MAX_FILL) { count("adaptation_budget"); return Optional.empty(); }
        count("accepted");
        // Origin Y is floor - 5, so the floor lands at local Y 5, the same offset
        // KoronaiPiece.local adds.
        BlockPos origin = horizontal.m_175288_(floor - 5);
        bounds = template.m_74633_(new StructurePlaceSettings().m_74379_(rotation), origin);
        return Optional.of(new Site(origin, new BlockPos(cx, floor, cz), bounds, low, high, floor));
    }

    private KoronaiTerrain() {}
}
