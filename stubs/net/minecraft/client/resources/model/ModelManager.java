// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: baked models by location (filled at model baking), with a missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final Map<ResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final BakedModel missing = new BakedModel() {
        @Override public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) { return List.of(); }
        @Override public boolean m_7541_() { return false; }
        @Override public boolean m_7539_() { return false; }
        @Override public boolean m_7547_() { return false; }
        @Override public boolean m_7521_() { return false; }
        @Override public TextureAtlasSprite m_6160_() { return null; }
        @Override public String toString() { return "missing_model"; }
    };

    /** The baked models (Forge's ModifyBakingResult edits this map). */
    public Map<ResourceLocation, BakedModel> models() { return bakedRegistry; }
    /** Forge: getModel by any location */
    public BakedModel getModel(ResourceLocation location) { return bakedRegistry.getOrDefault(location, missing); }
}
