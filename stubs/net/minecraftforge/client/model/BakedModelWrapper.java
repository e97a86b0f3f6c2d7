// Stand-in for Forge's net.minecraftforge.client.model.BakedModelWrapper: a baked model passing every call to the model it wraps (subclasses override some).
package net.minecraftforge.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Unlike Forge's wrapper, this stub forwards neither getOverrides (m_7343_), which each concrete
 * subclass must therefore supply, nor the getRenderTypes queries.
 */
public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) { this.originalModel = originalModel; }

    @Override public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource rand) { return originalModel.m_213637_(state, side, rand); }

    @Override public boolean m_7541_() { return originalModel.m_7541_(); }

    @Override public boolean m_7539_() { return originalModel.m_7539_(); }

    @Override public boolean m_7547_() { return originalModel.m_7547_(); }

    @Override public boolean m_7521_() { return originalModel.m_7521_(); }

    @Override public TextureAtlasSprite m_6160_() { return originalModel.m_6160_(); }

    @Override public ItemTransforms m_7442_() { return originalModel.m_7442_(); }

    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData extraData, RenderType renderType) {
        return originalModel.getQuads(state, side, rand, extraData, renderType);
    }

    @Override public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return originalModel.getModelData(level, pos, state, modelData);
    }

    @Override public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) {
        originalModel.applyTransform(context, poseStack, applyLeftHandTransform);
        return this;
    }

    @Override public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) { return originalModel.getRenderPasses(stack, fabulous); }
}
