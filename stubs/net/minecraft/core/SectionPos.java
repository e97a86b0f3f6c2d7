// Stand-in for Minecraft's net.minecraft.core.SectionPos: 16x16x16 chunk-section coordinates.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }
    /** blockToSectionCoord */ public static int m_123171_(int block) { return block >> 4; }
    /** asLong(x,y,z) */ public static long m_123209_(int x, int y, int z) { return ((long) x & 4194303L) << 42 | ((long) y & 1048575L) | ((long) z & 4194303L) << 20; }
    /** asLong(BlockPos): the section containing the block */
    public static long m_175568_(BlockPos p) { return m_123209_(m_123171_(p.m_123341_()), m_123171_(p.m_123342_()), m_123171_(p.m_123343_())); }
}
