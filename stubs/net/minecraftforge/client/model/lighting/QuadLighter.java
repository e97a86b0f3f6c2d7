// Stand-in for Forge's net.minecraftforge.client.model.lighting.QuadLighter: lights a block model's quads and puts them into a vertex consumer (light fixed at full brightness here; no light engine).
package net.minecraftforge.client.model.lighting;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class QuadLighter {
    private static final int FULL_BRIGHT = 0xF000F0;
    private final float[] brightness = { 1f, 1f, 1f, 1f };
    private final int[] lightmap = { FULL_BRIGHT, FULL_BRIGHT, FULL_BRIGHT, FULL_BRIGHT };
    private BlockState state;

    /** Sets the block being lit. */
    public void setup(BlockAndTintGetter level, BlockPos pos, BlockState state) { this.state = state; }

    /** Puts one quad's four vertices (white, full light) into the consumer. */
    public void process(VertexConsumer consumer, PoseStack.Pose pose, BakedQuad quad, int overlay) {
        consumer.putBulkData(pose, quad, brightness, 1f, 1f, 1f, 1f, lightmap, overlay, true);
    }

    public void reset() { state = null; }
}
