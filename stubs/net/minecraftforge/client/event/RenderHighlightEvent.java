// Stand-in for Forge's net.minecraftforge.client.event.RenderHighlightEvent: the outline of the targeted block is about to be drawn (cancel to hide it).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderHighlightEvent extends Event {
    @Cancelable
    public static class Block extends RenderHighlightEvent {
        private final BlockHitResult target;

        public Block(Camera camera, BlockHitResult target, float partialTick, PoseStack poseStack, MultiBufferSource multiBufferSource) { this.target = target; }

        public BlockHitResult getTarget() { return target; }
    }
}
