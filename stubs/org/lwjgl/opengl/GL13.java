// Stand-in for LWJGL's org.lwjgl.opengl.GL13: the texture unit constants the code uses.
package org.lwjgl.opengl;

public class GL13 {
    public static final int GL_TEXTURE0 = 0x84C0, GL_ACTIVE_TEXTURE = 0x84E0;
}
