// Stand-in for Minecraft's com.mojang.blaze3d.platform.GlStateManager: raw GL state calls; only records the bound framebuffers/texture, no GL.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /** Recorded state (observable). */
    public static int boundTexture, drawFramebuffer, readFramebuffer, blits;
    public static final int[] viewport = new int[4];

    public static void _bindTexture(int texture) { boundTexture = texture; }
    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == 0x8CA9 || target == 0x8D40) drawFramebuffer = framebuffer; // GL_DRAW_FRAMEBUFFER / GL_FRAMEBUFFER
        if (target == 0x8CA8 || target == 0x8D40) readFramebuffer = framebuffer; // GL_READ_FRAMEBUFFER / GL_FRAMEBUFFER
    }
    public static void _glBlitFrameBuffer(int sx0, int sy0, int sx1, int sy1, int dx0, int dy0, int dx1, int dy1, int mask, int filter) { blits++; }
    public static void _viewport(int x, int y, int w, int h) { viewport[0] = x; viewport[1] = y; viewport[2] = w; viewport[3] = h; }
}
