package dev.belnerix.temple;

/**
 * Where a blueprint puts its temple. Template-local x runs along the width, y up the height and z
 * along the length; the entrance sits in the middle of the far z edge (z = length - 1) at height
 * entranceY. Turns are clockwise quarter turns about the template origin, matching Rotation.
 */
public final class TempleGeometry {
    private TempleGeometry() {}

    public record Point(int x, int y, int z) {}

    /**
     * origin is where template-local (0, 0, 0) lands once rotated; min and max are the inclusive
     * corners of the whole placement box.
     */
    public record Placement(Point origin, Point min, Point max) {}

    /**
     * The entrance lands on the block above the clicked one, and the temple extends away from the
     * player. For example, HEBE facing north (0 turns) clicked at (0, 64, 0) puts the entrance at
     * (0, 65, 0) and the box at x -12..12, y 65..80, z -30..0.
     */
    public static Placement placement(TempleKind kind, Point clicked, int quarterTurns) {
        Point entrance = rotate(new Point(kind.width / 2, kind.entranceY, kind.length - 1), quarterTurns);
        Point origin = new Point(clicked.x() - entrance.x(), clicked.y() + 1 - entrance.y(),
                clicked.z() - entrance.z());
        Point far = rotate(new Point(kind.width - 1, kind.height - 1, kind.length - 1), quarterTurns);
        Point min = new Point(origin.x() + Math.min(0, far.x()), origin.y() + Math.min(0, far.y()),
                origin.z() + Math.min(0, far.z()));
        Point max = new Point(origin.x() + Math.max(0, far.x()), origin.y() + Math.max(0, far.y()),
                origin.z() + Math.max(0, far.z()));
        return new Placement(origin, min, max);
    }

    /**
     * Turns a point clockwise about the y axis through the origin, one quarter at a time: (x, z)
     * becomes (-z, x), so north (0, -1) turns to east (1, 0). Any count works, e.g. -1 equals 3.
     */
    public static Point rotate(Point point, int quarterTurns) {
        int x = point.x(), z = point.z();
        for (int i = 0; i < Math.floorMod(quarterTurns, 4); i++) {
            int turned = -z;
            z = x;
            x = turned;
        }
        return new Point(x, point.y(), z);
    }
}
