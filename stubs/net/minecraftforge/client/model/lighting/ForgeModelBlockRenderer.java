// Stand-in for Forge's net.minecraftforge.client.model.lighting.ForgeModelBlockRenderer: puts a block model's quads into a vertex consumer through a per-thread lighter.
package net.minecraftforge.client.model.lighting;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Only the smooth-lighting path exists here; Forge's renderer also has tesselateWithoutAO with a
 * flat lighter.
 */
public class ForgeModelBlockRenderer {
    private static final Direction[] SIDES = Direction.values();
    private final ThreadLocal<QuadLighter> smoothLighter = ThreadLocal.withInitial(QuadLighter::new);

    public ForgeModelBlockRenderer() {}

    /** Ambient-occlusion path (the mod's mixin replaces it for some blocks). */
    public void tesselateWithAO(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack, VertexConsumer vertexConsumer,
            boolean checkSides, RandomSource rand, long seed, int packedOverlay, ModelData modelData, RenderType renderType) {
        render(vertexConsumer, smoothLighter.get(), level, model, state, pos, poseStack, checkSides, rand, seed, packedOverlay, modelData, renderType);
    }

    /** Lights and emits every quad (each side, then unculled); true when anything was emitted. */
    public static boolean render(VertexConsumer vertexConsumer, QuadLighter lighter, BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
            PoseStack poseStack, boolean checkSides, RandomSource rand, long seed, int packedOverlay, ModelData modelData, RenderType renderType) {
        PoseStack.Pose pose = poseStack.m_85850_();
        lighter.setup(level, pos, state);
        boolean any = false;
        // checkSides is ignored in this stub, while Forge skips a side's quads when
        // Block.shouldRenderFace reports that face hidden.
        for (int i = 0; i <= SIDES.length; i++) {
            Direction side = i < SIDES.length ? SIDES[i] : null;
            rand.m_188584_(seed);
            for (BakedQuad quad : model.getQuads(state, side, rand, modelData, renderType)) {
                lighter.process(vertexConsumer, pose, quad, packedOverlay);
                any = true;
            }
        }
        lighter.reset();
        return any;
    }
}
