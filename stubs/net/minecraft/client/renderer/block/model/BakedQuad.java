// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BakedQuad: one baked quad: packed vertices, tint, face, sprite.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] f_111296_;
    protected final int f_111297_;
    protected final Direction f_111298_;
    protected final TextureAtlasSprite f_111299_;
    private final boolean shade, hasAmbientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this(vertices, tintIndex, direction, sprite, shade, true);
    }
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade, boolean hasAmbientOcclusion) {
        this.f_111296_ = vertices; this.f_111297_ = tintIndex; this.f_111298_ = direction; this.f_111299_ = sprite;
        this.shade = shade; this.hasAmbientOcclusion = hasAmbientOcclusion;
    }
    /** getVertices */
    public int[] m_111303_() { return f_111296_; }
    /** isTinted */
    public boolean m_111304_() { return f_111297_ != -1; }
    /** getTintIndex */
    public int m_111305_() { return f_111297_; }
    /** getDirection */
    public Direction m_111306_() { return f_111298_; }
    /** getSprite */
    public TextureAtlasSprite m_173410_() { return f_111299_; }
    /** isShade */
    public boolean m_111307_() { return shade; }
    public boolean hasAmbientOcclusion() { return hasAmbientOcclusion; }
}
