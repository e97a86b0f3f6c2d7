// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a shape as a union of boxes (block-local coordinates).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = Collections.unmodifiableList(boxes); }

    /** isEmpty */ public boolean m_83281_() { return boxes.isEmpty(); }
    /** toAabbs */ public List<AABB> m_83299_() { return boxes; }
    /** bounds */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0); for (AABB a : boxes) b = b.m_82367_(a); return b;
    }
    /** max(axis) */ public double m_83297_(Direction.Axis axis) { if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY; AABB b = m_83215_(); return axis.m_6150_(b.f_82291_, b.f_82292_, b.f_82293_); }
    /** move */ public VoxelShape m_83216_(double x, double y, double z) { List<AABB> l = new ArrayList<>(); for (AABB a : boxes) l.add(a.m_82386_(x, y, z)); return new VoxelShape(l); }
    /** optimize: drops boxes contained in another */
    public VoxelShape m_83296_() {
        // Minecraft's optimize rebuilds the shape into merged boxes; this stub only drops boxes
        // that another box already covers, keeping one of any equal pair.
        List<AABB> l = new ArrayList<>();
        outer:
        for (AABB a : boxes) {
            for (AABB b : boxes) if (a != b && b.f_82288_ <= a.f_82288_ && b.f_82289_ <= a.f_82289_ && b.f_82290_ <= a.f_82290_ && b.f_82291_ >= a.f_82291_ && b.f_82292_ >= a.f_82292_ && b.f_82293_ >= a.f_82293_ && (!a.equals(b) || l.contains(b))) continue outer;
            l.add(a);
        }
        return new VoxelShape(l);
    }
    /** forAllBoxes */ public void m_83286_(Shapes.DoubleLineConsumer c) { for (AABB a : boxes) c.m_83161_(a.f_82288_, a.f_82289_, a.f_82290_, a.f_82291_, a.f_82292_, a.f_82293_); }

    /** clip(from, to, pos): nearest hit of the segment against this shape placed at pos, or null. */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 d = to.m_82546_(from);
        if (d.m_82556_() < 1.0E-7) return null;
        Vec3 probe = from.m_82549_(d.m_82490_(0.001));
        for (AABB a : boxes) {
            AABB w = a.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            // When the segment starts inside a box, Minecraft reports the probe point a thousandth
            // along the segment as the hit location, while this stub reports the start point.
            if (w.m_82393_(probe.f_82479_, probe.f_82480_, probe.f_82481_))
                return new BlockHitResult(from, Direction.m_122366_(-d.f_82479_, -d.f_82480_, -d.f_82481_), pos, true);
        }
        Vec3 best = null; AABB bestBox = null; double bestDist = Double.MAX_VALUE;
        for (AABB a : boxes) {
            AABB w = a.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            Optional<Vec3> hit = w.m_82371_(from, to);
            if (hit.isPresent() && hit.get().m_82557_(from) < bestDist) { best = hit.get(); bestBox = w; bestDist = best.m_82557_(from); }
        }
        return best == null ? null : new BlockHitResult(best, face(bestBox, best), pos, false);
    }

    private static Direction face(AABB b, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.f_82479_ - b.f_82288_) < e) return Direction.WEST;
        if (Math.abs(p.f_82479_ - b.f_82291_) < e) return Direction.EAST;
        if (Math.abs(p.f_82480_ - b.f_82289_) < e) return Direction.DOWN;
        if (Math.abs(p.f_82480_ - b.f_82292_) < e) return Direction.UP;
        if (Math.abs(p.f_82481_ - b.f_82290_) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
