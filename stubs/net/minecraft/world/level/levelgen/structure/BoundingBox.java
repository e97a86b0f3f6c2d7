// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BoundingBox: an integer axis-aligned box of block positions (inclusive).
package net.minecraft.world.level.levelgen.structure;

import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class BoundingBox {
    private int minX, minY, minZ, maxX, maxY, maxZ;
    public BoundingBox(BlockPos pos) { this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }
    /**
     * Corners given the wrong way round are swapped silently here. Minecraft's constructor also
     * reorders them, but it logs an error, and it throws when running in a development
     * environment.
     */
    public BoundingBox(int x0, int y0, int z0, int x1, int y1, int z1) {
        minX = Math.min(x0, x1); minY = Math.min(y0, y1); minZ = Math.min(z0, z1);
        maxX = Math.max(x0, x1); maxY = Math.max(y0, y1); maxZ = Math.max(z0, z1);
    }
    public static BoundingBox m_162375_(BlockPos a, BlockPos b) { return new BoundingBox(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_()); }
    /** encapsulatingBoxes: the smallest box holding all given boxes. */
    public static Optional<BoundingBox> m_162388_(Iterable<BoundingBox> boxes) {
        BoundingBox out = null;
        for (BoundingBox b : boxes) out = out == null ? new BoundingBox(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ) : out.m_162386_(b);
        return Optional.ofNullable(out);
    }
    /** encapsulate(box): grows this box in place to include the other. */
    public BoundingBox m_162386_(BoundingBox o) {
        minX = Math.min(minX, o.minX); minY = Math.min(minY, o.minY); minZ = Math.min(minZ, o.minZ);
        maxX = Math.max(maxX, o.maxX); maxY = Math.max(maxY, o.maxY); maxZ = Math.max(maxZ, o.maxZ);
        return this;
    }
    public boolean m_71049_(BoundingBox o) { return maxX >= o.minX && minX <= o.maxX && maxZ >= o.minZ && minZ <= o.maxZ && maxY >= o.minY && minY <= o.maxY; }
    public boolean m_71051_(Vec3i p) { return p.m_123341_() >= minX && p.m_123341_() <= maxX && p.m_123343_() >= minZ && p.m_123343_() <= maxZ && p.m_123342_() >= minY && p.m_123342_() <= maxY; }
    public BoundingBox m_162367_(int dx, int dy, int dz) { minX += dx; minY += dy; minZ += dz; maxX += dx; maxY += dy; maxZ += dz; return this; }
    public BoundingBox m_71045_(int dx, int dy, int dz) { return new BoundingBox(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }
    public int m_71056_() { return maxX - minX + 1; }
    public int m_71058_() { return maxZ - minZ + 1; }
    public BlockPos m_162394_() { return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2); }
    public int m_162395_() { return minX; }
    public int m_162396_() { return minY; }
    public int m_162398_() { return minZ; }
    public int m_162399_() { return maxX; }
    public int m_162400_() { return maxY; }
    public int m_162401_() { return maxZ; }
    public boolean equals(Object o) { return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ; }
    public int hashCode() { return Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    public String toString() { return "BoundingBox{" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "}"; }
}
