// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: a sprite's place (UV bounds) in its atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final float u0, u1, v0, v1;

    TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation; this.contents = contents;
        u0 = (float) x / atlasWidth; u1 = (float) (x + contents.width) / atlasWidth;
        v0 = (float) y / atlasHeight; v1 = (float) (y + contents.height) / atlasHeight;
    }
    /** contents */
    public SpriteContents m_245424_() { return contents; }
    /** getU0, getU1, getV0, getV1 */
    public float m_118409_() { return u0; }
    public float m_118410_() { return u1; }
    public float m_118411_() { return v0; }
    public float m_118412_() { return v1; }
    /** getU(0..16), getV(0..16) */
    public float m_118367_(double u) { return u0 + (u1 - u0) * (float) u / 16f; }
    public float m_118393_(double v) { return v0 + (v1 - v0) * (float) v / 16f; }
    @Override public String toString() { return "Sprite[" + contents.m_246162_() + " in " + atlasLocation + "]"; }
}
