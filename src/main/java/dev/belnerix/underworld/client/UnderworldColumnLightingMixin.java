/*
 * Client-side mixin into Forge's model block renderer that changes ambient-occlusion rendering
 * only for underworld column blocks. At the head of tesselateWithAO it checks the block behind the
 * state. For a column it renders the model through ForgeModelBlockRenderer.render with the
 * renderer's own smooth lighter and then cancels the original method. Any other block returns at
 * once and goes through the unchanged Forge path.
 */
package dev.belnerix.underworld.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.underworld.UnderworldColumnBlock;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.lighting.ForgeModelBlockRenderer;
import net.minecraftforge.client.model.lighting.QuadLighter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ForgeModelBlockRenderer.class, remap = false)
public abstract class UnderworldColumnLightingMixin {
    /**
     * Holds one lighter per thread, so get() hands back the lighter owned by the calling render
     * thread.
     */
    @Shadow @Final private ThreadLocal<QuadLighter> smoothLighter;

    /**
     * Column blocks are rendered directly with the smooth lighter instead of
     * Forge's default AO path; all other blocks are left untouched.
     */
    @Inject(method = "tesselateWithAO", at = @At("HEAD"), cancellable = true, remap = false)
    private void underworld$interpolateColumn(
        BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
        PoseStack poseStack, VertexConsumer vertexConsumer, boolean checkSides,
        RandomSource random, long seed, int overlay, ModelData modelData,
        RenderType renderType, CallbackInfo callback) {
        // Returning without cancelling lets the original method run normally for every non-column
        // block.
        if (!(state.m_60734_() instanceof UnderworldColumnBlock)) return;
        ForgeModelBlockRenderer.render(vertexConsumer, smoothLighter.get(), level, model, state, pos, poseStack, checkSides, random, seed, overlay, modelData, renderType);
        // Cancelling is required, otherwise the original AO tessellation would run afterwards and
        // emit the same quads a second time.
        callback.cancel();
    }
}
