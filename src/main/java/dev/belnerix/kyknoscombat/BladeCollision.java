package dev.belnerix.kyknoscombat;

import java.util.Arrays;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BladeCollision {
    public static final int SUBSTEPS = 128;

    /** Squared distance between the segment and the box. The segment is cut
     *  where it crosses the box's axis planes; on each piece the distance is
     *  a quadratic in t and is minimized in closed form. */
    public static double distanceSquared(Vec3 heel, Vec3 tip, AABB box) {
        double[] p = {heel.f_82479_, heel.f_82480_, heel.f_82481_};
        double[] d = {tip.f_82479_-heel.f_82479_, tip.f_82480_-heel.f_82480_,
                tip.f_82481_-heel.f_82481_};
        double[] lo = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] hi = {box.f_82291_, box.f_82292_, box.f_82293_};
        double[] cut = new double[8]; int cuts = 2; cut[0]=0; cut[1]=1;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) <= 1.0E-12) continue;
            for (double plane : new double[] {lo[axis], hi[axis]}) {
                double t = (plane-p[axis]) / d[axis];
                if (t > 0 && t < 1) cut[cuts++] = t;
            }
        }
        Arrays.sort(cut, 0, cuts);
        double best = Double.POSITIVE_INFINITY;
        for (int i = 1; i < cuts; i++) {
            double t0 = cut[i-1], t1 = cut[i], sample = (t0+t1) / 2;
            double qa = 0, qb = 0;
            for (int axis = 0; axis < 3; axis++) {
                double value = p[axis] + d[axis]*sample, clamped = Double.NaN;
                if (value < lo[axis]) clamped = lo[axis];
                else if (value > hi[axis]) clamped = hi[axis];
                if (Double.isNaN(clamped)) continue;
                qa += d[axis]*d[axis];
                qb += d[axis] * (p[axis]-clamped);
            }
            double t = qa == 0 ? t0 : Math.max(t0, Math.min(t1, -qb/qa));
            double distance = 0;
            for (int axis = 0; axis < 3; axis++) {
                double value = p[axis]+d[axis]*t;
                double delta = Math.max(lo[axis]-value,
                        Math.max(0d, value-hi[axis]));
                distance += delta*delta;
            }
            best = Math.min(best, distance);
        }
        return best;
    }

    /** True when the blade segment comes within the given radius of the box. */
    public static boolean intersects(
            WeaponSocket.Blade blade, AABB box, double halfThickness) {
        return distanceSquared(blade.heel(), blade.tip(), box)
                <= halfThickness*halfThickness;
    }
}
