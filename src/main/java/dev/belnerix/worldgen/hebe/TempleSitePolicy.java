/*
 * Decides whether the temple template fits a site and returns either a placed Site or a rejection
 * reason. evaluate first requires the exact template size. It then checks the rotated footprint,
 * widened by MARGIN, with a nine-point sample and then a full column scan; each column must pass
 * valid, pass the Terrain plains test one block above ground and stay within MAX_RELIEF. The site
 * is raised to the highest ground found, every block of the structure volume must pass plains, and
 * the ground ahead of the entrance is checked. Column lookups go through a per-call memo, so
 * Terrain.column runs once per distinct column.
 */
package dev.belnerix.worldgen.hebe;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Surface, relief and biome checks for placing the temple template on a site. */
public final class TempleSitePolicy {

    /**
     * Ground must sit at least this many blocks above minY; with minY -64 the lowest accepted
     * ground y is -58.
     */
    public static final int SUPPORT_DEPTH = 6;

    public static final int MARGIN = 4;
    /**
     * Largest allowed spread between the lowest and highest ground; heights 64 and 68 differ by 4
     * and are rejected.
     */
    public static final int MAX_RELIEF = 3;

    public record Ground(int y, boolean dry, boolean supported, boolean ordinaryLand) {}
    public record Site(BlockPos origin, Rotation rotation, BoundingBox footprint,
                       int lowestGround, int highestGround) {}
    /**
     * Accepted results carry a site and an empty reason, while rejections carry a null site, so
     * accepted() alone tells them apart.
     */
    public record Result(Site site, String rejection) {
        public boolean accepted() { return site != null; }
    }

    public interface Terrain {
        Ground column(int x, int z);
        boolean plains(int x, int feetY, int z);
    }

    public static Result evaluate(StructureTemplate template, BlockPos horizontalOrigin, Rotation rotation, Terrain terrain,
                                  int minY, int maxY) {
        var size = template.m_163801_();
        if (!size.equals(new Vec3i(25, 16, 31))) return reject("template_size");

        var settings = new StructurePlaceSettings().m_74379_(rotation);
        var raw = template.m_74633_(settings, horizontalOrigin.m_175288_(0));
        int minX = raw.m_162395_() - MARGIN, maxX = raw.m_162399_() + MARGIN;
        int minZ = raw.m_162398_() - MARGIN, maxZ = raw.m_162401_() + MARGIN;
        Map<Long, Ground> memos = new HashMap<>();
        // Packs x into the high 32 bits and the low 32 bits of z into the rest; & binds before ^,
        // so a negative z cannot spill into the bits of x.
        java.util.function.BiFunction<Integer, Integer, Ground> column = (x, z) ->
                memos.computeIfAbsent((long) x << 32 ^ z & 0xFFFFFFFFL, k -> terrain.column(x, z));

        // A cheap nine-point prefilter before the full column scan below.
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (int x : new int[]{minX, (minX + maxX) / 2, maxX}) for (int z : new int[]{minZ, (minZ + maxZ) / 2, maxZ}) {
            var g = column.apply(x, z);
            if (!valid(g, minY, maxY, size.m_123342_())) return reject("water_ground_or_support");
            if (!terrain.plains(x, g.y() + 1, z)) return reject("biome");
            lowest = Math.min(lowest, g.y());
            highest = Math.max(highest, g.y());
            // Checked after each column, so a site fails as soon as the running spread exceeds
            // MAX_RELIEF.
            if (highest - lowest > MAX_RELIEF) return reject("relief");
        }

        // Every column of the footprint including its margin.
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            // Revisits the nine sample columns through the memo and keeps the running lowest and
            // highest from the prefilter.
            var g = column.apply(x, z);
            if (!valid(g, minY, maxY, size.m_123342_())) return reject("water_ground_or_support");
            if (!terrain.plains(x, g.y() + 1, z)) return reject("biome");
            lowest = Math.min(lowest, g.y());
            highest = Math.max(highest, g.y());
            if (highest - lowest > MAX_RELIEF) return reject("relief");
        }

        // Placing the origin at the highest ground leaves the other columns up to MAX_RELIEF
        // blocks below the origin height.
        int peak = highest;
        var origin = horizontalOrigin.m_175288_(peak);
        var footprint = template.m_74633_(new StructurePlaceSettings().m_74379_(rotation), origin);
        for (int x = footprint.m_162395_(); x <= footprint.m_162399_(); x++)
            for (int z = footprint.m_162398_(); z <= footprint.m_162401_(); z++)
                for (int y = peak; y < peak + size.m_123342_(); y++)
                    if (!terrain.plains(x, y, z)) return reject("biome_at_structure_height");

        // Ground in front of the entrance (x=9..15, four rows past the template) must not drop more than one block.
        for (int x = 9; x <= 15; x++) for (int z = size.m_123343_(); z < size.m_123343_() + 4; z++) {
            // Offsets are rotated with the template and then moved to the origin, so the checked
            // strip follows the entrance for every rotation.
            var p = new BlockPos(x, 0, z).m_7954_(rotation).m_121955_(origin);
            var g = column.apply(p.m_123341_(), p.m_123343_());
            if (peak - g.y() > 1) return reject("entrance_drop");
        }
        return new Result(new Site(origin, rotation, footprint, lowest, highest), "");
    }

    private static boolean valid(Ground g, int minY, int maxY, int height) {
        return g.dry() && g.supported() && g.ordinaryLand()
                && g.y() >= minY + SUPPORT_DEPTH && g.y() + height < maxY;
    }

    private static Result reject(String why) { return new Result(null, why); }
    private TempleSitePolicy() {}
}
