/*
 * Tests whether a world-aligned box overlaps an oriented box laid along a segment, using the
 * separating-axis test. The candidate axes are the box's three world axes, the corridor's three
 * axes and their nine cross products; any separating axis means no overlap.
 */
package dev.belnerix.pegasus;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** 走廊：两端点连成的有向长方体与实体 AABB 的分离轴判定。 */
public final class PegasusCorridor {

    /**
     * 实体包围盒穿过走廊？
     * 走廊参数：两端点 + 全宽（横向）+ 全高（竖向）。
     */
    public static boolean intersects(AABB box, Vec3 start, Vec3 end, double width, double height) {
        Vec3 axisVec = end.m_82546_(start);
        double len = axisVec.m_82553_();
        // A corridor shorter than 1e-8 never intersects anything.
        if (len < 1e-8) return false;
        Vec3 ax = axisVec.m_82490_(1.0 / len);
        // 构造走廊的正交坐标系；竖直走廊时横轴退回世界 X 轴
        Vec3 u = ax.m_82537_(new Vec3(0, 1, 0));
        // For start (0,0,0) and end (0,5,0), the axis is straight up, its cross with up is zero,
        // and world X becomes u.
        u = u.m_82556_() < 1e-8 ? new Vec3(1, 0, 0) : u.m_82541_();
        Vec3 v = u.m_82537_(ax).m_82541_();
        Vec3[] cylAxes = {u, v, ax};
        // Width spans u, height spans v, and half the segment length spans the axis.
        double[] cylHalf = {width / 2.0, height / 2.0, len / 2.0};
        Vec3 centerC = start.m_82549_(end).m_82490_(0.5);
        Vec3 d = box.m_82399_().m_82546_(centerC);
        double[] boxHalf = {box.m_82362_() / 2.0, box.m_82376_() / 2.0, box.m_82385_() / 2.0};
        Vec3[] boxAxes = {new Vec3(1,0,0), new Vec3(0,1,0), new Vec3(0,0,1)};
        // 1) 盒轴
        for (Vec3 ba : boxAxes) if (separated(ba, d, cylAxes, cylHalf, boxHalf)) return false;
        // 2) 走廊轴，以及 3) 走廊轴 × 盒轴
        for (Vec3 ca : cylAxes) {
            if (separated(ca, d, cylAxes, cylHalf, boxHalf)) return false;
            for (Vec3 ba : boxAxes) if (separated(ca.m_82537_(ba), d, cylAxes, cylHalf, boxHalf)) return false;
        }
        return true;
    }

    private static boolean separated(Vec3 axis, Vec3 d, Vec3[] cyl, double[] cylHalf, double[] boxHalf) {
        // Near-zero cross products from parallel axes cannot separate, so they are skipped.
        if (axis.m_82556_() < 1e-12) return false;
        // Both boxes' projected half-widths onto the axis are summed; the shapes are apart when
        // the centres' projected distance exceeds that sum plus 1e-7.
        double reach = boxHalf[0] * Math.abs(axis.f_82479_) + boxHalf[1] * Math.abs(axis.f_82480_)
            + boxHalf[2] * Math.abs(axis.f_82481_);
        for (int i = 0; i < 3; i++) reach += cylHalf[i] * Math.abs(axis.m_82526_(cyl[i]));
        double dist = Math.abs(axis.m_82526_(d));
        return dist > reach + 1e-7;
    }

    private PegasusCorridor() {}
}
