// Stand-in for Minecraft's com.mojang.blaze3d.platform.Lighting: sets the shader light directions for GUI/level items; records which is active.
package com.mojang.blaze3d.platform;

public class Lighting {
    /** Which light setup was applied last (observable). */
    public static String current = "level";

    /** setupForFlatItems */
    public static void m_84930_() { current = "flat_items"; }
    /** setupFor3DItems */
    public static void m_84931_() { current = "3d_items"; }
}
