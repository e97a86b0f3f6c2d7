/*
 * Computes repeatable, seed-driven geometry for a collapse effect: counts, radii, sizes, lifetimes
 * and particle offsets as pure functions of seed, index and age. Unit hashes seed, index and a
 * channel into [0, 1]. Each caller uses its own channel (0 to 6), so one particle's values differ
 * from each other yet repeat for the same seed. Outward and inward spread count points over a
 * sphere by slicing y evenly and advancing the angle by a fixed step per index. Radii ramp up from
 * zero and fall to zero by age 14.
 */
package dev.belnerix.client.vfx;

import net.minecraft.world.phys.Vec3;

/** Stateless collapse shape parameters. */
public final class CollapseShape {
    private CollapseShape() {}

    public static double unit(int seed, int index, int channel) {
        // Multiply and xor-shift rounds mix the inputs; masking the sign bit and dividing by
        // 2^31-1 keeps the result in [0, 1].
        int value = seed ^ index * 0x9E3779B9 ^ channel * 0x85EBCA6B;
        value = (value ^ (value >>> 16)) * 0x7FEB352D;
        value = (value ^ (value >>> 15)) * 0x846CA68B;
        value ^= value >>> 16;
        return (value & 0x7FFFFFFF) / 2_147_483_647.0;
    }

    public static int crystals(boolean crit) {
        return crit ? 21 : 14;
    }

    public static int dust(boolean crit) {
        return crit ? 12 : 10;
    }

    /**
     * Example for a non-crit core: at age 5 the ramp is 1 and the fade is 1, giving 0.34; at age
     * 12.5 the fade is (1.5/3)^2 = 0.25, giving 0.085; from age 14 the radius is 0.
     */
    public static double coreRadius(boolean crit, float age) {
        return (crit ? 0.415 : 0.34) * Math.min(1.0, Math.max(0.0, (age - 0.30) / 1.2))
                * Math.pow(Math.min(1.0, Math.max(0.0, (14f - age) / 3.0)), 2);
    }

    /**
     * Each ring index adds 0.015 to the base radius; for a non-crit ring 0 at age 10 the radius is
     * 0.46.
     */
    public static double ringRadius(boolean crit, int index, float age) {
        return (0.46 + 0.015 * index) * (crit ? 1.28 : 1.0)
                * Math.min(1.0, Math.max(0.0, (age - 0.5) / 1.3))
                * Math.pow(Math.min(1.0, Math.max(0.0, (14f - age) / 4.0)), 2);
    }

    public static double crystalSize(int seed, int index) {
        return 0.06 + 0.10 * unit(seed, index, 3);
    }

    public static double crystalLife(int seed, int index) {
        return 8.0 + 5.0 * unit(seed, index, 4);
    }

    public static Vec3 outward(int seed, int index, int count, float age) {
        // The random jitter stays inside each slice; for example, index 0 of 14 with unit 0.5
        // gives y = 1 - 2*0.5/14 ≈ 0.929.
        double y = 1.0 - 2.0 * (index + 0.30 + 0.40 * unit(seed, index, 0)) / count;
        // Channel 1 is hashed with index 0, so this offset is shared by all points and turns the
        // whole pattern.
        double angle = index * 2.3999632297 + unit(seed, 0, 1) * Math.PI * 2.0;
        double radius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        // The distance starts at 0.22 at age 0 and approaches between 0.92 and 1.18, depending on
        // the channel-2 value.
        double distance = 0.22 + (0.70 + 0.26 * unit(seed, index, 2))
                * (1.0 - Math.exp(-Math.max(0f, age) * 0.36));
        return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius).m_82490_(distance);
    }

    public static Vec3 inward(int seed, int index, int count, float age) {
        // T runs from 0 at age 1.3 to 1 at age 11.3; at t = 1 the distance is 0, so every point
        // has reached the centre.
        double t = Math.max(0.0, Math.min(1.0, (age - 1.3) / 10.0));
        double y = 1.0 - 2.0 * (index + 0.5) / count;
        double radius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        // Even and odd indices twist in opposite directions, by up to 2.8 radians.
        double angle = index * 2.3999632297
                + unit(seed, 0, 5) * Math.PI * 2.0
                + (index % 2 == 0 ? 1 : -1) * t * 2.8;
        double distance = (0.80 + 0.60 * unit(seed, index, 6)) * Math.pow(1.0 - t, 1.2);
        return new Vec3(Math.cos(angle) * radius, y * (1.0 - t * 0.30), Math.sin(angle) * radius)
                .m_82490_(distance);
    }

    public static Vec3 ringPoint(int index, double angle, double radius, int seed) {
        // Ring 0 lies flat, ring 1 is tilted 55 degrees, and ring 2 is tilted -60 degrees and also
        // yawed 77 degrees; any other index gets the -60 degree tilt with no yaw.
        double tilt = Math.toRadians(index == 0 ? 0.0 : index == 1 ? 55.0 : -60.0);
        double yaw = index == 2 ? Math.toRadians(77.0) : 0.0;
        double x = Math.cos(angle) * radius;
        double z = Math.sin(angle) * radius;
        // Tilts the circle about the x axis; the yaw rotation about y is then applied in the
        // returned vector.
        double y = -z * Math.sin(tilt);
        z *= Math.cos(tilt);
        return new Vec3(x * Math.cos(yaw) + z * Math.sin(yaw), y,
                -x * Math.sin(yaw) + z * Math.cos(yaw));
    }

}
