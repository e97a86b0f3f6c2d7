// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: the game window's size and GUI scale (no OS window).
package com.mojang.blaze3d.platform;

public final class Window {
    private int width, height;
    private double guiScale;

    public Window(int width, int height) { setSize(width, height); }

    /** Host: sets framebuffer size and the automatic GUI scale. */
    public void setSize(int width, int height) {
        this.width = width; this.height = height;
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        this.guiScale = scale;
    }
    /** getWidth, getHeight */
    public int m_85441_() { return width; }
    public int m_85442_() { return height; }
    /** getGuiScaledWidth, getGuiScaledHeight */
    public int m_85445_() { int w = (int) (width / guiScale); return width / guiScale > w ? w + 1 : w; }
    public int m_85446_() { int h = (int) (height / guiScale); return height / guiScale > h ? h + 1 : h; }
}
