// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: an atlas that places each requested sprite in its own 16x16 cell.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    /** LOCATION_BLOCKS, LOCATION_PARTICLES */
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation f_118260_ = new ResourceLocation("textures/atlas/particles.png");
    private static final int CELLS = 64, CELL = 16;
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }

    /** getSprite: stitched on first request (cell by request order) */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size();
            return new TextureAtlasSprite(location, new SpriteContents(n, CELL, CELL), CELLS * CELL, CELLS * CELL, i % CELLS * CELL, i / CELLS % CELLS * CELL);
        });
    }
}
