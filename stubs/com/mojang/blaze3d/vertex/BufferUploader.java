// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferUploader: "draws" finished buffers by counting and recording them; no GPU.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Vertices handed over for drawing so far (observable by tests). */
    public static long drawnVertices;
    public static int draws;
    /** One draw: the shader it was drawn with and that shader's uniform values then. */
    public record Draw(String shader, java.util.Map<String, float[]> uniforms) {}
    /** The draws of the frame being rendered (GameRenderer.render starts it anew; observable by tests). */
    public static final java.util.List<Draw> frameDraws = new java.util.ArrayList<>();

    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        draws++;
        drawnVertices += buffer.m_231198_().vertexCount();
        net.minecraft.client.renderer.ShaderInstance shader = com.mojang.blaze3d.systems.RenderSystem.getShader();
        if (shader != null) frameDraws.add(new Draw(shader.name(), shader.uniformValues()));
        buffer.m_231200_();
    }
}
