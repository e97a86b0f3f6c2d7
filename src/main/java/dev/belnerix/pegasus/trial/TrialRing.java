/*
 * Holds one trial ring as centre, facing and radius, and validates these on construction. It tests
 * whether a movement step flew through the opening and reads and writes itself as NBT.
 */
package dev.belnerix.pegasus.trial;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public record TrialRing(Vec3 center, Vec3 normal, double radius) {
    public static final double RIDER_CENTER = 1.65;
    public static final double CLEARANCE = 2.0;

    public TrialRing {
        // Rejects non-finite vectors, a normal whose squared length is under 0.9, and radii
        // outside 3 to 9; load goes through here too, so a damaged tag throws.
        if (!finite(center) || !finite(normal) || normal.m_82556_() < 0.9 || radius < 3.0 || radius > 9.0) {
            throw new IllegalArgumentException("Invalid trial ring");
        }
        // The normal is stored at unit length, so the dot products in crosses are signed distances
        // from the plane.
        normal = normal.m_82541_();
    }

    /** True when the segment passes from behind the ring plane to its front inside the usable opening. */
    public boolean crosses(Vec3 previous, Vec3 current) {
        double a = previous.m_82546_(center).m_82526_(normal);
        double b = current.m_82546_(center).m_82526_(normal);
        // previous must be strictly behind the plane and current on or in front of it; a step
        // lying in the plane or moving backwards does not count.
        if (a >= -0.000001 || b < 0.0 || b - a < 0.000001) return false;
        // Interpolates to the point where the step meets the plane.
        Vec3 crossing = previous.m_165921_(current, -a / (b - a));
        // CLEARANCE keeps two blocks off the rim, so a radius of 6.0 accepts crossings within 4.0
        // blocks of the centre.
        double usable = radius - CLEARANCE;
        return crossing.m_82557_(center) <= usable * usable + 1.0e-9;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        put(tag, "C", center);
        put(tag, "N", normal);
        tag.m_128347_("R", radius);
        return tag;
    }

    public static TrialRing load(CompoundTag tag) {
        return new TrialRing(vec(tag, "C"), vec(tag, "N"), tag.m_128459_("R"));
    }

    /**
     * Writes a vector as three doubles under the key plus X, Y and Z, such as CX, CY and CZ.
     */
    static void put(CompoundTag tag, String key, Vec3 point) {
        tag.m_128347_(key + "X", point.f_82479_);
        tag.m_128347_(key + "Y", point.f_82480_);
        tag.m_128347_(key + "Z", point.f_82481_);
    }

    static Vec3 vec(CompoundTag tag, String key) {
        return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z"));
    }

    static boolean finite(Vec3 point) {
        return Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_);
    }
}
