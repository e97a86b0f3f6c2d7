// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel (with Forge's IForgeBakedModel defaults): a baked model's quads, flags and transforms.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
    /** getQuads, useAmbientOcclusion, isGui3d, usesBlockLight, isCustomRenderer, getParticleIcon, getTransforms */
    List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random);
    boolean m_7541_();
    boolean m_7539_();
    boolean m_7547_();
    boolean m_7521_();
    TextureAtlasSprite m_6160_();
    /**
     * Vanilla declares the transforms getter abstract; here it has a default returning an
     * ItemTransforms constant, so a model that does not override it still compiles.
     */
    default ItemTransforms m_7442_() { return ItemTransforms.f_111786_; }

    // Forge's IForgeBakedModel defaults
    default List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData data, @Nullable RenderType renderType) { return m_213637_(state, side, random); }
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) { return data; }
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        m_7442_().m_269404_(context).m_111763_(leftHand, pose);
        return this;
    }
    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) { return List.of(this); }
    /** Forge: the render types an item model is drawn with (the translucent item sheet) */
    default List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) { return List.of(RenderType.m_110473_(net.minecraft.client.renderer.texture.TextureAtlas.f_118259_)); }
}
