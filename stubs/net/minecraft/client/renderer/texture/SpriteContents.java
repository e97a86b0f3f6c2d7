// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents: a sprite's name and pixel size.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    final int width, height;

    public SpriteContents(ResourceLocation name, int width, int height) { this.name = name; this.width = width; this.height = height; }
    /** name */
    public ResourceLocation m_246162_() { return name; }
}
