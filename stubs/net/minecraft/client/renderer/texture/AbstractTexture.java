// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: a texture handle with filter settings; no GPU object.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected boolean f_117950_, f_117951_;

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) { f_117950_ = blur; f_117951_ = mipmap; }
    @Override public void close() {}
}
