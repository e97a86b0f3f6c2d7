// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: shape factories, unions and axis collision.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    /** empty */ public static VoxelShape m_83040_() { return EMPTY; }
    /** block */ public static VoxelShape m_83144_() { return BLOCK; }
    /** box */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return m_83064_(new AABB(x1, y1, z1, x2, y2, z2));
    }
    /** create(AABB) */
    public static VoxelShape m_83064_(AABB box) {
        if (box.m_82362_() < 1.0E-7 || box.m_82376_() < 1.0E-7 || box.m_82385_() < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(box));
    }
    /** or(a, b) */
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        if (a.m_83281_()) return b;
        if (b.m_83281_()) return a;
        // Minecraft joins both shapes into one voxel grid, so its box list may be merged
        // differently; this stub only concatenates the boxes, overlaps included.
        List<AABB> l = new ArrayList<>(a.m_83299_()); l.addAll(b.m_83299_());
        return new VoxelShape(l);
    }
    /** or(first, others...) */
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... others) { VoxelShape s = first; for (VoxelShape o : others) s = m_83110_(s, o); return s; }

    /** collide(axis, moving box, shapes, wanted offset): clamps the movement so the box stops at the first shape in the way. */
    public static double m_193135_(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double offset) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(offset) < 1.0E-7) return 0.0;
            for (AABB s : shape.m_83299_()) offset = collide(axis, box, s, offset);
        }
        return offset;
    }

    private static double collide(Direction.Axis axis, AABB m, AABB s, double off) {
        double[] mn = {m.f_82288_, m.f_82289_, m.f_82290_}, mx = {m.f_82291_, m.f_82292_, m.f_82293_};
        double[] sn = {s.f_82288_, s.f_82289_, s.f_82290_}, sx = {s.f_82291_, s.f_82292_, s.f_82293_};
        int a = axis.ordinal();
        for (int i = 0; i < 3; i++) if (i != a && (mx[i] <= sn[i] + 1.0E-7 || mn[i] >= sx[i] - 1.0E-7)) return off;
        if (off > 0 && mx[a] <= sn[a] + 1.0E-7) return Math.min(off, sn[a] - mx[a]);
        if (off < 0 && mn[a] >= sx[a] - 1.0E-7) return Math.max(off, sx[a] - mn[a]);
        return off;
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        /** consume */ void m_83161_(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
