// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: the square world border around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * There are no setters, so the centre stays at 0,0 with the full default size; Minecraft's
     * WorldBorder can be moved and resized.
     */
    private double centerX, centerZ, size = 5.999997E7D;
    public double m_61955_() { return Math.max(centerX - size / 2, -2.9999984E7D); } // getMinX
    public double m_61956_() { return Math.max(centerZ - size / 2, -2.9999984E7D); } // getMinZ
    public double m_61957_() { return Math.min(centerX + size / 2, 2.9999984E7D); }  // getMaxX
    public double m_61958_() { return Math.min(centerZ + size / 2, 2.9999984E7D); }  // getMaxZ
    public double m_61959_() { return size; }
    public double m_6347_() { return centerX; }
    public double m_6345_() { return centerZ; }
    public boolean m_61937_(BlockPos pos) { return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_() && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_(); }
    public boolean m_61935_(AABB box) { return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_() && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_(); }
}
