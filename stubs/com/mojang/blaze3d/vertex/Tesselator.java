// Stand-in for Minecraft's com.mojang.blaze3d.vertex.Tesselator: the shared immediate-mode BufferBuilder.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(2097152);

    /** getInstance */
    public static Tesselator m_85913_() { return INSTANCE; }
    /** getBuilder */
    public BufferBuilder m_85915_() { return builder; }
    /** end: finishes the builder and hands it to the uploader */
    public void m_85914_() { BufferUploader.m_231202_(builder.m_231175_()); }
}
