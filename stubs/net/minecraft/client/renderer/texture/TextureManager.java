// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: textures by location; unknown locations become simple textures.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        // The blocks atlas is registered up front, while in Minecraft the model manager registers
        // its atlases during resource reload.
        m_118495_(TextureAtlas.f_118259_, new TextureAtlas(TextureAtlas.f_118259_));
    }

    /** register */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }
    /** getTexture */
    public AbstractTexture m_118506_(ResourceLocation location) { return byPath.computeIfAbsent(location, SimpleTexture::new); }
    /** release */
    public void m_118513_(ResourceLocation location) { AbstractTexture t = byPath.remove(location); if (t != null) t.close(); }
    @Override public void close() { byPath.values().forEach(AbstractTexture::close); byPath.clear(); }
}
