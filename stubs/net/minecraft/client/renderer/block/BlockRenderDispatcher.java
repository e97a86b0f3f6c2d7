// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: "renders" single blocks by recording their states.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** Block states drawn so far (observable). */
    public final List<BlockState> drawn = new ArrayList<>();

    /** renderSingleBlock */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) { drawn.add(state); }
}
