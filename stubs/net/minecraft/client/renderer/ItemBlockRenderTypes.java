// Stand-in for Minecraft's net.minecraft.client.renderer.ItemBlockRenderTypes: block -> chunk render layer table (Forge's setter).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;

public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> TYPE_BY_BLOCK = new HashMap<>();

    /** Forge's setRenderLayer */
    public static synchronized void setRenderLayer(Block block, RenderType type) { TYPE_BY_BLOCK.put(block, type); }
}
