// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: packed overlay coordinates (white flash / hurt red); no texture.
package net.minecraft.client.renderer.texture;

public class OverlayTexture implements AutoCloseable {
    /** NO_OVERLAY */
    public static final int f_118083_ = m_118093_(0, 10);

    /** pack(u, v) */
    public static int m_118093_(int u, int v) { return u | v << 16; }
    /** pack(whiteOverlay, hurt) */
    public static int m_118090_(float whiteOverlay, boolean hurt) { return m_118093_((int) (whiteOverlay * 15f), hurt ? 3 : 10); }
    @Override public void close() {}
}
