// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexBuffer: holds the uploaded draw state; no GPU object.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/**
 * Drawing only adds the uploaded vertex count to the uploader's total; shader and matrices are
 * ignored and no GPU draw happens.
 */
public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }
    private static VertexBuffer bound;
    private BufferBuilder.DrawState state;
    private boolean closed;

    public VertexBuffer(Usage usage) {}

    /** bind */
    public void m_85921_() { bound = this; }
    /** unbind */
    public static void m_85931_() { bound = null; }
    /** upload */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
        if (bound != this) throw new IllegalStateException("VertexBuffer is not bound");
        state = buffer.m_231198_();
        buffer.m_231200_();
    }
    /** draw */
    public void m_166882_() { if (state != null) BufferUploader.drawnVertices += state.vertexCount(); }
    /** drawWithShader */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { m_166882_(); }
    @Override public void close() { closed = true; state = null; }
}
