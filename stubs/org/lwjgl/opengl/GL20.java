// Stand-in for LWJGL's org.lwjgl.opengl.GL20: vertex attribute arrays; the call does nothing (no GL context here).
package org.lwjgl.opengl;

public class GL20 {
    public static void glDisableVertexAttribArray(int index) {}
}
