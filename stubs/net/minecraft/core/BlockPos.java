// Stand-in for Minecraft's net.minecraft.core.BlockPos: immutable block coordinate (plus MutableBlockPos).
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int X_OFFSET = Y_BITS + XZ_BITS, Z_OFFSET = Y_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    /** of(long) */
    public static BlockPos m_122022_(long packed) { return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed)); }
    /** getX(long) */ public static int m_121983_(long p) { return (int) (p << (64 - X_OFFSET - XZ_BITS) >> (64 - XZ_BITS)); }
    /** getY(long) */ public static int m_122008_(long p) { return (int) (p << (64 - Y_BITS) >> (64 - Y_BITS)); }
    /** getZ(long) */ public static int m_122015_(long p) { return (int) (p << (64 - Z_OFFSET - XZ_BITS) >> (64 - XZ_BITS)); }
    /** asLong(x,y,z) */
    public static long m_121882_(int x, int y, int z) { return ((x & XZ_MASK) << X_OFFSET) | (y & Y_MASK) | ((z & XZ_MASK) << Z_OFFSET); }
    /** asLong */
    public long m_121878_() { return m_121882_(m_123341_(), m_123342_(), m_123343_()); }

    /** containing(Position) */
    public static BlockPos m_274446_(Vec3 p) { return m_274561_(p.f_82479_, p.f_82480_, p.f_82481_); }
    /** containing(x,y,z) */
    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)); }

    /**
     * On a MutableBlockPos, which does not override this, a zero offset (also through m_121955_
     * and m_121996_) returns the mutable object itself; Minecraft's MutableBlockPos returns an
     * immutable copy.
     */
    @Override public BlockPos m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); }
    /** offset(double...) */
    public BlockPos m_7918_(double dx, double dy, double dz) { return m_274561_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); }
    @Override public BlockPos m_121955_(Vec3i o) { return m_7918_(o.m_123341_(), o.m_123342_(), o.m_123343_()); }
    @Override public BlockPos m_121996_(Vec3i o) { return m_7918_(-o.m_123341_(), -o.m_123342_(), -o.m_123343_()); }
    @Override public BlockPos m_7494_() { return m_5484_(Direction.UP, 1); }
    @Override public BlockPos m_6630_(int n) { return m_5484_(Direction.UP, n); }
    @Override public BlockPos m_7495_() { return m_5484_(Direction.DOWN, 1); }
    @Override public BlockPos m_6625_(int n) { return m_5484_(Direction.DOWN, n); }
    @Override public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); }
    /**
     * Likewise m_5484_(d, 0), m_6630_(0) and m_6625_(0) on a MutableBlockPos return the mutable
     * object itself, where Minecraft returns an immutable copy.
     */
    @Override public BlockPos m_5484_(Direction d, int n) { return n == 0 ? this : new BlockPos(m_123341_() + d.m_122429_() * n, m_123342_() + d.m_122430_() * n, m_123343_() + d.m_122431_() * n); }
    /** atY */ public BlockPos m_175288_(int y) { return new BlockPos(m_123341_(), y, m_123343_()); }
    /** rotate (around the origin, as structure templates do) */
    public BlockPos m_7954_(net.minecraft.world.level.block.Rotation r) {
        int x = m_123341_(), y = m_123342_(), z = m_123343_();
        return switch (r) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            // NONE on a MutableBlockPos returns the mutable object itself; Minecraft's
            // MutableBlockPos returns an immutable copy.
            default -> this;
        };
    }
    /** immutable */
    public BlockPos m_7949_() { return this; }
    /** getCenter */
    public Vec3 m_252807_() { return Vec3.m_82512_(this); }

    /** betweenClosed(a, b): iterates a mutable cursor over the box spanned by a and b. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()),
                Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }
    /** betweenClosed(x0,y0,z0,x1,y1,z1) */
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        int w = x1 - x0 + 1, h = y1 - y0 + 1, d = z1 - z0 + 1;
        long total = (long) w * h * d;
        return () -> new Iterator<>() {
            final MutableBlockPos cursor = new MutableBlockPos();
            long index;
            public boolean hasNext() { return index < total; }
            public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                long i = index++;
                int ix = (int) (i % w), iy = (int) ((i / w) % h), iz = (int) (i / w / h);
                return cursor.m_122178_(x0 + ix, y0 + iy, z0 + iz);
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)); }

        /** set */
        public MutableBlockPos m_122178_(int x, int y, int z) { m_142451_(x); m_142448_(y); m_142443_(z); return this; }
        /** setX/Y/Z */
        public MutableBlockPos m_142451_(int v) { super.m_142451_(v); return this; }
        public MutableBlockPos m_142448_(int v) { super.m_142448_(v); return this; }
        public MutableBlockPos m_142443_(int v) { super.m_142443_(v); return this; }
        @Override public BlockPos m_7949_() { return new BlockPos(this); }
    }
}
