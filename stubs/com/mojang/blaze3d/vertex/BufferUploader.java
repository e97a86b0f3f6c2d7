// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferUploader: "draws" finished buffers by counting them; no GPU.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Vertices handed over for drawing so far (observable by tests). */
    public static long drawnVertices;
    public static int draws;

    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        draws++;
        drawnVertices += buffer.m_231198_().vertexCount();
        buffer.m_231200_();
    }
}
