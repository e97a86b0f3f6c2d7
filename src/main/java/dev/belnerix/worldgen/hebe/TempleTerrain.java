/*
 * Chooses a temple base height by sampling ground under the rotated template footprint centred on
 * the context's centre column. evaluate first rejects on the centre biome. It then rejects on
 * water, weak support or too much spread at nine sample columns. Finally it scans every footprint
 * column, passes the heights to baseFor and checks the base against the height accessor's limits.
 * Each return path tallies its outcome in METRICS under the kind's id.
 */
package dev.belnerix.worldgen.hebe;

import dev.belnerix.temple.TempleKind;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class TempleTerrain {

    public record Ground(int y, boolean dry, boolean stable) {}
    public record Site(BlockPos origin, BoundingBox bounds, int low, int high, int fill, int cut) {}

    /** Generation telemetry counting acceptance and rejection causes. */
    public static final Map<String, LongAdder> METRICS = new ConcurrentHashMap<>();
    static void count(TempleKind k, String why) {
        METRICS.computeIfAbsent(k.id + ":" + why, x -> new LongAdder()).increment();
    }

    /**
     * Per-kind budgets: fill bounds the gap below the base (base - low - 1), and cut bounds how
     * far ground rises above it (high - base).
     */
    public static int fill(TempleKind k) { return k == TempleKind.HEBE ? 4 : 6; }
    public static int cut(TempleKind k) { return k == TempleKind.HEBE ? 2 : k == TempleKind.ARES ? 5 : 3; }

    /**
     * Takes the median height clamped into high - cut .. low + fill + 1. For HEBE with low 60,
     * median 62 and high 65, the range is 63..65 and the base is 63; with high 68 the range would
     * be 66..65, which is empty, so Integer.MIN_VALUE is returned.
     */
    public static int baseFor(int[] heights, TempleKind kind) {
        int[] h = heights.clone();
        Arrays.sort(h);
        int low = h[0], high = h[h.length - 1];
        int lowBase = high - cut(kind), upperBase = low + fill(kind) + 1;
        if (lowBase > upperBase) return Integer.MIN_VALUE;
        return Math.max(lowBase, Math.min(upperBase, h[h.length / 2]));
    }

    public static Optional<Site> evaluate(Structure.GenerationContext c, StructureTemplate template, TempleKind kind, Rotation rotation) {
        int cx = c.f_226628_().m_151390_(), cz = c.f_226628_().m_151393_();
        // The heightmap value minus one is the top block of the column.
        int cy = c.f_226622_().m_214096_(cx, cz, Heightmap.Types.OCEAN_FLOOR_WG, c.f_226629_(), c.f_226624_()) - 1;
        if (!c.f_226630_().test(c.f_226623_().m_203407_(cx >> 2, cy >> 2, cz >> 2, c.f_226624_().m_224579_()))) {
            count(kind, "center_biome");
            return Optional.empty();
        }

        var local = template.m_74633_(new StructurePlaceSettings().m_74379_(rotation), BlockPos.f_121853_);
        // Centres the footprint on cx, cz: a local box spanning x 0..24 gives ox = cx - 12.
        int ox = cx - (local.m_162395_() + local.m_162399_()) / 2;
        int oz = cz - (local.m_162398_() + local.m_162401_()) / 2;
        var horizontal = new BlockPos(ox, 0, oz);
        var box = template.m_74633_(new StructurePlaceSettings().m_74379_(rotation), horizontal);

        Map<Long, Ground> memo = new HashMap<>();
        java.util.function.BiFunction<Integer, Integer, Ground> ground = (x, z) -> memo.computeIfAbsent(BlockPos.m_121882_(x, 0, z), p -> {
            int y = c.f_226622_().m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, c.f_226629_(), c.f_226624_()) - 1;
            var column = c.f_226622_().m_214184_(x, z, c.f_226629_(), c.f_226624_());
            var at = column.m_183556_(y);
            // dry needs no fluid in the top block or in the block above it.
            boolean dry = at.m_60819_().m_76178_() && column.m_183556_(y + 1).m_60819_().m_76178_();
            boolean stable = at.m_280296_() && !at.m_60795_();
            // The two blocks below the top must also pass the first state test and hold no fluid.
            for (int d = 1; d <= 2; d++) {
                var below = column.m_183556_(y - d);
                stable &= below.m_280296_() && below.m_60819_().m_76178_();
            }
            return new Ground(y, dry, stable);
        });

        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        for (int x : new int[]{box.m_162395_(), cx, box.m_162399_()}) for (int z : new int[]{box.m_162398_(), cz, box.m_162401_()}) {
            var g = ground.apply(x, z);
            low = Math.min(low, g.y); high = Math.max(high, g.y);
            // fill + cut + 1 is the widest spread baseFor can still resolve, so a larger sample
            // spread is rejected before the full scan.
            if (!g.dry || !g.stable || high - low > fill(kind) + cut(kind) + 1) {
                count(kind, !g.dry ? "water" : !g.stable ? "support" : "adaptation_budget");
                return Optional.empty();
            }
        }

        // Sized to the footprint's two horizontal spans, one entry per column visited below.
        int[] heights = new int[box.m_71056_() * box.m_71058_()];
        int i = 0;
        for (int x = box.m_162395_(); x <= box.m_162399_(); x++) for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
            var g = ground.apply(x, z);
            if (!g.dry || !g.stable) {
                count(kind, !g.dry ? "water" : "support");
                return Optional.empty();
            }
            heights[i++] = g.y;
        }
        Arrays.sort(heights);
        low = heights[0]; high = heights[heights.length - 1];
        int base = baseFor(heights, kind);
        // Rejects an infeasible base, a base whose full fill depth would end less than two blocks
        // above the accessor's minimum, or a temple top at or past its upper limit.
        if (base == Integer.MIN_VALUE || base - fill(kind) < c.f_226629_().m_141937_() + 2
                || base + kind.height >= c.f_226629_().m_151558_()) {
            count(kind, "adaptation_budget");
            return Optional.empty();
        }

        BlockPos origin = horizontal.m_175288_(base);
        var bounds = template.m_74633_(new StructurePlaceSettings().m_74379_(rotation), origin);
        count(kind, "accepted");
        // Reports the fill and cut actually needed: with low 60, base 63 and high 65 this gives
        // fill 2 and cut 2.
        return Optional.of(new Site(origin, bounds, low, high, Math.max(0, base - low - 1), Math.max(0, high - base)));
    }

    private TempleTerrain() {}
}
