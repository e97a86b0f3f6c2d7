// Stand-in for LWJGL's org.lwjgl.opengl.GL30: framebuffer constants and integer vertex attributes; the calls do nothing (no GL context here).
package org.lwjgl.opengl;

public class GL30 {
    public static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6, GL_READ_FRAMEBUFFER = 0x8CA8, GL_DRAW_FRAMEBUFFER = 0x8CA9, GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;

    public static void glVertexAttribI2i(int index, int x, int y) {}
    public static void glVertexAttribI3i(int index, int x, int y, int z) {}
}
