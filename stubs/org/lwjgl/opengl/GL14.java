// Stand-in for LWJGL's org.lwjgl.opengl.GL14: the blend function query constants the code uses.
package org.lwjgl.opengl;

public class GL14 {
    public static final int GL_BLEND_DST_RGB = 0x80C8, GL_BLEND_SRC_RGB = 0x80C9, GL_BLEND_DST_ALPHA = 0x80CA, GL_BLEND_SRC_ALPHA = 0x80CB;
}
