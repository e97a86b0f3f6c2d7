// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: a texture backed by a CPU NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) { this.pixels = image; }
    @Override public void close() { if (pixels != null) { pixels.close(); pixels = null; } }
}
