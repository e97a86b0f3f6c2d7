// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget: an off-screen framebuffer; holds size and ids, no GPU.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;
    /** width, height, viewWidth, viewHeight */
    public int f_83915_, f_83916_, f_83917_, f_83918_;
    /** useDepth */
    public final boolean f_83919_;
    /** frameBufferId */
    public int f_83920_ = nextId++;
    private int colorTexture = nextId++, depthTexture = nextId++;
    private final float[] clearChannels = {1f, 1f, 1f, 0f};
    private static RenderTarget writing;

    protected RenderTarget(boolean useDepth) { this.f_83919_ = useDepth; }

    /** bindWrite */
    public void m_83947_(boolean setViewport) { writing = this; }
    /** getDepthBufferTexture */
    public int m_83980_() { return f_83919_ ? depthTexture : -1; }
    /** setClearColor */
    public void m_83931_(float r, float g, float b, float a) { clearChannels[0] = r; clearChannels[1] = g; clearChannels[2] = b; clearChannels[3] = a; }
    /** clear: nothing to clear without a GPU */
    public void m_83954_(boolean clearError) {}
    /** destroyBuffers: the ids are released (-1) */
    public void m_83930_() { colorTexture = -1; depthTexture = -1; f_83920_ = -1; }
    /** getColorTextureId */
    public int m_83975_() { return colorTexture; }
    /** resize */
    public void m_83941_(int width, int height, boolean clearError) { f_83915_ = f_83917_ = width; f_83916_ = f_83918_ = height; }
}
