/*
 * Finds where the 43 by 39 Delphi template can sit on the terrain around a structure start.
 * floor() gives the template's stepped floor height for each column. choose() tries nearby
 * positions, rotations and base heights, and runs evaluate() first on a sparse grid and then on
 * every column before it accepts a Site. Heights memoizes ground heights for one choose call, and
 * count() tallies each outcome in METRICS.
 */
package dev.belnerix.delphi.worldgen;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class DelphiTerrain {
    /**
     * low and high are the lowest and highest ground under the sampled footprint. maxCut and
     * maxGap are the largest amounts by which the ground rose above or fell below the floor.
     * samples is the number of columns checked.
     */
    public record Site(BlockPos origin, BlockPos center, Rotation rotation,
            int low, int high, int maxCut, int maxGap, int samples) {
    }

    public static final int MAX_SUPPORT = 5;
    public static final int MAX_CUT = 3;
    public static final int MAX_TOP_GAP = 8;
    public static final Map<String, LongAdder> METRICS = new ConcurrentHashMap<>();

    static void count(String key) {
        METRICS.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    /**
     * Checks run in order, so where strips overlap the earlier rule wins: floor(21, 12) is 9 from
     * the first stair, not the platform's 8, and floor(21, 30) is 4 from the second stair. Levels
     * step from 12 down to 8, 3 and finally 0 at z = 38. Cut corners such as floor(6, 34) return
     * -1.
     */
    public static int floor(int x, int z) {
        if (x >= 7 && x <= 35 && z >= 1 && z <= 9) return 12;
        if (x >= 17 && x <= 25 && z >= 10 && z <= 13) return 21 - z;
        if (x >= 2 && x <= 40 && z >= 12 && z <= 26
                && ((x >= 5 && x <= 37) || (z >= 14 && z <= 24))) return 8;
        if (x >= 18 && x <= 24 && z >= 27 && z <= 31) return 34 - z;
        if (x >= 5 && x <= 37 && z >= 29 && z <= 35
                && ((x >= 8 && x <= 34) || z <= 33)) return 3;
        if (x >= 17 && x <= 25 && z >= 36 && z <= 38) return 38 - z;
        return -1;
    }

    private static final class Heights {
        final Structure.GenerationContext context;
        final HashMap<Long, Integer> cache = new HashMap<>();

        Heights(Structure.GenerationContext context) {
            this.context = context;
        }

        int at(int x, int z) {
            // x fills the high 32 bits and z the low 32; masking z stops a negative z from
            // sign-extending over x. The stored value is one below the generator's heightmap
            // height.
            return cache.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k ->
                    context.f_226622_().m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                            context.f_226629_(), context.f_226624_()) - 1);
        }
    }

    public static Optional<Site> choose(Structure.GenerationContext context) {
        int cx = context.f_226628_().m_151390_();
        int cz = context.f_226628_().m_151393_();
        int sea = context.f_226622_().m_6337_();
        Heights heights = new Heights(context);
        // Rejects before any rotation is tried when the ground at cx, cz is under sea + 12 (with
        // sea 63, below 75) or when the biome at that quart position fails the biome test.
        int mid = heights.at(cx, cz);
        if (mid < sea + 12
                || !context.f_226630_().test(context.f_226623_().m_203407_(cx >> 2, mid >> 2,
                        cz >> 2, context.f_226624_().m_224579_()))) {
            count("biome_or_lowland");
            return Optional.empty();
        }
        int first = context.f_226626_().m_188503_(4);
        int[][] nearby = {{0, 0}, {16, 0}, {-16, 0}, {0, 16}, {0, -16},
                {16, 16}, {16, -16}, {-16, 16}, {-16, -16}};
        // Up to 9 shifts, 4 rotations and 3 heights, so at most 108 sparse checks. The first
        // candidate that also passes the full check is returned.
        for (int[] shift : nearby) {
            int sx = cx + shift[0];
            int sz = cz + shift[1];
            for (int r = 0; r < 4; r++) {
                Rotation rotation = Rotation.values()[(first + r) % 4];
                // offset is the template center (21, 19) rotated, so horizontal puts that center
                // on sx, sz. entry is the foot of the last step at template (21, 38), where the
                // floor is 0.
                BlockPos offset = new BlockPos(21, 0, 19).m_7954_(rotation);
                BlockPos horizontal = new BlockPos(sx - offset.m_123341_(), 0, sz - offset.m_123343_());
                BlockPos entry = horizontal.m_121955_(
                        new BlockPos(21, 0, 38).m_7954_(rotation));
                int entryGround = heights.at(entry.m_123341_(), entry.m_123343_());
                for (int delta : new int[] {0, 1, -1}) {
                    int base = entryGround + delta;
                    // Skips bases too near the sea, and bases whose top 24 above would reach the
                    // height limit from f_226629_().
                    if (base < sea + 8 || base + 24 >= context.f_226629_().m_151558_()) {
                        continue;
                    }
                    Site site = evaluate(context, heights, horizontal.m_175288_(base), rotation, false);
                    if (site == null) {
                        continue;
                    }
                    site = evaluate(context, heights, horizontal.m_175288_(base), rotation, true);
                    if (site != null) {
                        count("accepted");
                        return Optional.of(site);
                    }
                }
            }
        }
        count("terrain_rejected");
        return Optional.empty();
    }

    private static Site evaluate(Structure.GenerationContext context, Heights heights, BlockPos origin,
            Rotation r, boolean full) {
        int low = 999;
        int high = -999;
        int cut = 0;
        int gap = 0;
        int samples = 0;
        // The sparse pass samples every fourth column starting at (2, 1); the full pass samples
        // every column.
        int step = full ? 1 : 4;
        for (int x = full ? 0 : 2; x < 43; x += step) {
            for (int z = full ? 0 : 1; z < 39; z += step) {
                int floor = floor(x, z);
                if (floor < 0) {
                    continue;
                }
                BlockPos p = origin.m_121955_(new BlockPos(x, 0, z).m_7954_(r));
                int h = heights.at(p.m_123341_(), p.m_123343_());
                // d is how far the floor sits above the ground. With origin y 80 and floor 12,
                // ground 86 gives d = 6 and passes, but ground 96 gives -4, deeper than MAX_CUT,
                // and fails. Ground under sea + 2 also fails.
                int d = origin.m_123342_() + floor - h;
                if (d > MAX_TOP_GAP || d < -MAX_CUT || h < context.f_226622_().m_6337_() + 2) {
                    return null;
                }
                if (full) {
                    NoiseColumn column = context.f_226622_().m_214184_(
                            p.m_123341_(), p.m_123343_(), context.f_226629_(), context.f_226624_());
                    // Uses the same bottom and depth range as DelphiPiece's support loop, so a
                    // column passes only if one of those five blocks meets the test that stops
                    // that loop.
                    int bottom = origin.m_123342_() + Math.max(0, floor - 3);
                    boolean bearing = false;
                    for (int depth = 1; depth <= MAX_SUPPORT; depth++) {
                        if (column.m_183556_(bottom - depth).m_280296_()
                                && column.m_183556_(bottom - depth).m_60819_().m_76178_()) {
                            bearing = true;
                            break;
                        }
                    }
                    if (!bearing) {
                        return null;
                    }
                }
                low = Math.min(low, h);
                high = Math.max(high, h);
                cut = Math.max(cut, -d);
                gap = Math.max(gap, d);
                samples++;
            }
        }
        // Ground just outside the entrance, at template z 40, must lie between one below and two
        // above origin y.
        for (int x : new int[] {19, 21, 23}) {
            BlockPos p = origin.m_121955_(
                    new BlockPos(x, 0, 40).m_7954_(r));
            int d = origin.m_123342_() - heights.at(p.m_123341_(), p.m_123343_());
            if (d < -2 || d > 1) {
                return null;
            }
        }
        BlockPos center = origin.m_121955_(
                new BlockPos(21, 8, 19).m_7954_(r));
        if (!context.f_226630_().test(context.f_226623_().m_203407_(
                center.m_123341_() >> 2, center.m_123342_() >> 2, center.m_123343_() >> 2,
                context.f_226624_().m_224579_()))) {
            return null;
        }
        if (full) {
            // Each of the nine spread points fails the site when the block at the ground height or
            // the one above it fails the m_60819_().m_76178_() check.
            for (int[] point : new int[][] {
                    {7, 3}, {21, 3}, {35, 3},
                    {7, 19}, {21, 19}, {35, 19},
                    {9, 32}, {21, 35}, {33, 32}}) {
                BlockPos p = origin.m_121955_(new BlockPos(point[0], 0, point[1]).m_7954_(r));
                int h = heights.at(p.m_123341_(), p.m_123343_());
                NoiseColumn column = context.f_226622_().m_214184_(p.m_123341_(), p.m_123343_(),
                        context.f_226629_(), context.f_226624_());
                if (!column.m_183556_(h + 1).m_60819_().m_76178_()
                        || !column.m_183556_(h).m_60819_().m_76178_()) {
                    return null;
                }
            }
        }
        return new Site(origin, center, r, low, high, cut, gap, samples);
    }

    private DelphiTerrain() {
    }
}
