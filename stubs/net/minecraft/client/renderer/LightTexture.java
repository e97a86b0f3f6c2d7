// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: the lightmap (no texture here) and packed-light helpers.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    /** FULL_BRIGHT */
    public static final int f_173040_ = 0xF000F0;

    /** pack(block, sky) */
    public static int m_109885_(int block, int sky) { return block << 4 | sky << 20; }
    /** block(packed) */
    public static int m_109883_(int packed) { return packed >> 4 & 0xFFFF; }
    /** sky(packed) */
    public static int m_109894_(int packed) { return packed >> 20 & 0xFFFF; }
    @Override public void close() {}
}
