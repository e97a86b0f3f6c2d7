// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: key codes and the keyboard state (held keys set by the host).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    private static final Set<Integer> held = new HashSet<>();

    /** Host: presses or releases a GLFW key code. */
    public static void setKeyDown(int key, boolean down) { if (down) held.add(key); else held.remove(key); }
    /** isKeyDown */
    public static boolean m_84830_(long window, int key) { return held.contains(key); }
}
