// Stand-in for LWJGL's org.lwjgl.opengl.GL15: buffer objects; names are handed out, the data goes nowhere (no GL context here).
package org.lwjgl.opengl;

import java.nio.IntBuffer;

public class GL15 {
    public static final int GL_ELEMENT_ARRAY_BUFFER = 0x8893, GL_STATIC_DRAW = 0x88E4;
    private static int buffers;

    public static int glGenBuffers() { return ++buffers; }
    public static void glBindBuffer(int target, int buffer) {}
    public static void glBufferData(int target, IntBuffer data, int usage) {}
    public static void glDeleteBuffers(int buffer) {}
}
