/*
 * Measures the straight-line gap between two boxes, or between two entities' boxes, by finding the
 * separation on each axis and combining the three with Pythagoras.
 */
package dev.belnerix.orion;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Gap distance between bounding boxes; zero when they touch or overlap. */
public final class OrionRange {
    public static double distance(Entity a, Entity b) {
        return distance(a.m_20191_(), b.m_20191_());
    }

    public static double distance(AABB a, AABB b) {
        double dx = gap(a.f_82288_, a.f_82291_, b.f_82288_, b.f_82291_);
        double dy = gap(a.f_82289_, a.f_82292_, b.f_82289_, b.f_82292_);
        double dz = gap(a.f_82290_, a.f_82293_, b.f_82290_, b.f_82293_);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double gap(double amin, double amax, double bmin, double bmax) {
        // Negative separations mean overlap on that axis and clamp to 0; for example, spans 0..2
        // and 5..6 give max(0-6, 5-2) = 3.
        return Math.max(0D, Math.max(amin - bmax, bmin - amax));
    }

    private OrionRange() {}
}
