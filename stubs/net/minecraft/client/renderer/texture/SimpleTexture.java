// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SimpleTexture: a texture loaded from a resource location (kept by name only).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation f_118129_;

    public SimpleTexture(ResourceLocation location) { this.f_118129_ = location; }
    @Override public String toString() { return "SimpleTexture[" + f_118129_ + "]"; }
}
