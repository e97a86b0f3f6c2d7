/*
 * Holds the passage's template-local landmark positions, loads its bridge positions from a data
 * resource, and provides two box tests on vectors. PassageInstance maps these positions into the
 * world and uses the box tests for player checks.
 */
package dev.belnerix.orpheus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class PassageGeometry {
    public static final BlockPos[] LAMPS = {new BlockPos(13, 26, 3), new BlockPos(15, 26, 3), new BlockPos(17, 26, 3)};
    public static final BlockPos[] INLAYS = {new BlockPos(23, 22, 10), new BlockPos(23, 22, 12), new BlockPos(23, 22, 15), new BlockPos(19, 22, 15)};
    public static final BlockPos[] AMBIENT = {new BlockPos(4, 19, 7), new BlockPos(12, 19, 7), new BlockPos(7, 19, 2), new BlockPos(9, 19, 2)};
    public static final BlockPos ALTAR = new BlockPos(8, 19, 4);

    /**
     * Expects an object whose "bridge" array holds [x, y, z] integer triples; a missing resource
     * or any malformed entry becomes an IllegalStateException. Every new PassageInstance calls
     * this.
     */
    public static java.util.List<BlockPos> bridge(ServerLevel level) {
        try (var r = new java.io.InputStreamReader(level.m_7654_().m_177941_().m_215595_(new net.minecraft.resources.ResourceLocation("belnerix", "orpheus/geometry.json")))) {
            var a = com.google.gson.JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("bridge");
            var out = new java.util.ArrayList<BlockPos>();
            for (var e : a) {
                var v = e.getAsJsonArray();
                out.add(new BlockPos(v.get(0).getAsInt(), v.get(1).getAsInt(), v.get(2).getAsInt()));
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("Missing audited passage geometry", e);
        }
    }

    /**
     * The box is half-open, minimum inclusive and maximum exclusive; with x0 0 and x1 29, x of
     * 29.0 is outside.
     */
    public static boolean in(Vec3 v, double x0, double y0, double z0, double x1, double y1, double z1) {
        return v.f_82479_ >= x0 && v.f_82479_ < x1 && v.f_82480_ >= y0 && v.f_82480_ < y1 && v.f_82481_ >= z0 && v.f_82481_ < z1;
    }

    /** Whether the segment from a to b crosses the plane x = plane heading west, within the given y and z span. */
    public static boolean crossesWest(Vec3 a, Vec3 b, double plane, double y0, double y1, double z0, double z1) {
        // a must be on or east of the plane and b strictly west of it, so only westward crossings
        // count.
        if (a.f_82479_ < plane || b.f_82479_ >= plane || a.f_82479_ == b.f_82479_) return false;
        // t is the fraction of the way from a to b where x reaches the plane; a.x 10, b.x 6 and
        // plane 9 give t = 0.25.
        double t = (a.f_82479_ - plane) / (a.f_82479_ - b.f_82479_);
        Vec3 p = a.m_165921_(b, t);
        return p.f_82480_ >= y0 && p.f_82480_ < y1 && p.f_82481_ >= z0 && p.f_82481_ < z1;
    }

    private PassageGeometry() {
    }
}
