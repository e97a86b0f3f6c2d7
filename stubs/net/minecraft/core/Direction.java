// Stand-in for Minecraft's net.minecraft.core.Direction: the six block faces with axes and planes.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

    private final int data3d, oppositeIndex, data2d;
    private final String name;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    Direction(int data3d, int opposite, int data2d, String name, AxisDirection ad, Axis axis, int x, int y, int z) {
        this.data3d = data3d; this.oppositeIndex = opposite; this.data2d = data2d; this.name = name;
        this.axisDirection = ad; this.axis = axis; this.normal = new Vec3i(x, y, z);
    }

    /** get3DDataValue */ public int m_122411_() { return data3d; }
    /** get2DDataValue */ public int m_122416_() { return data2d; }
    /** getAxisDirection */ public AxisDirection m_122421_() { return axisDirection; }
    /** getOpposite */ public Direction m_122424_() { return values()[oppositeIndex]; }
    /** getAxis */ public Axis m_122434_() { return axis; }
    /** getName */ public String m_122433_() { return name; }
    /** getStepX/Y/Z */
    public int m_122429_() { return normal.m_123341_(); }
    public int m_122430_() { return normal.m_123342_(); }
    public int m_122431_() { return normal.m_123343_(); }
    /** getNormal */ public Vec3i m_122436_() { return normal; }
    /** toYRot */ public float m_122435_() { return (float) ((data2d & 3) * 90); }
    /** getClockWise (around Y) */
    public Direction m_122427_() { return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); }; }
    /** getCounterClockWise */
    public Direction m_122428_() { return switch (this) { case NORTH -> WEST; case EAST -> NORTH; case SOUTH -> EAST; case WEST -> SOUTH; default -> throw new IllegalStateException("Unable to get CCW facing of " + this); }; }

    /** from3DDataValue */ public static Direction m_122376_(int v) { return values()[Math.abs(v % 6)]; }
    /** from2DDataValue */ public static Direction m_122407_(int v) { return BY_2D[Math.abs(v % 4)]; }
    /** byName */
    public static Direction m_122402_(String n) {
        if (n == null) return null;
        for (Direction d : values()) if (d.name.equals(n.toLowerCase(Locale.ROOT))) return d;
        return null;
    }
    /** fromYRot */ public static Direction m_122364_(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    /** fromDelta */
    public static Direction m_122378_(int x, int y, int z) {
        for (Direction d : values()) if (d.m_122429_() == x && d.m_122430_() == y && d.m_122431_() == z) return d;
        return null;
    }
    /** getNearest(x,y,z) */
    public static Direction m_122366_(double x, double y, double z) {
        // Starting from negative infinity, a zero vector gives DOWN, the first face; Minecraft
        // starts from the smallest positive float, so it gives NORTH for a zero vector.
        Direction best = NORTH; double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) { double dot = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_(); if (dot > max) { max = dot; best = d; } }
        return best;
    }

    @Override public String m_7912_() { return name; }
    @Override public String toString() { return name; }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x") { public int m_7863_(int x, int y, int z) { return x; } public double m_6150_(double x, double y, double z) { return x; } },
        Y("y") { public int m_7863_(int x, int y, int z) { return y; } public double m_6150_(double x, double y, double z) { return y; } },
        Z("z") { public int m_7863_(int x, int y, int z) { return z; } public double m_6150_(double x, double y, double z) { return z; } };
        private final String name;
        Axis(String name) { this.name = name; }
        /** choose */
        public abstract int m_7863_(int x, int y, int z);
        public abstract double m_6150_(double x, double y, double z);
        /** isHorizontal */ public boolean m_122479_() { return this == X || this == Z; }
        /** isVertical */ public boolean m_122478_() { return this == Y; }
        @Override public boolean test(Direction d) { return d != null && d.m_122434_() == this; }
        @Override public String m_7912_() { return name; }
        @Override public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        /**
         * The step is stored but no getter is offered; Minecraft's AxisDirection exposes it as
         * getStep().
         */
        private final int step;
        AxisDirection(int step) { this.step = step; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
