/*
 * Wraps renderArmWithItem so that each call runs through CoeusSpatialPhase.draw, which receives
 * the player, the partial tick and the buffer source. The original method runs only inside the
 * callback that draw is given. The callback swaps in the buffer source draw passes to it and
 * forwards every other argument unchanged, so draw controls whether the hand is rendered and into
 * which buffers.
 */
package dev.belnerix.coeus.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.coeus.client.CoeusSpatialPhase;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemInHandRenderer.class)
public abstract class CoeusHandPhaseMixin {
    @WrapMethod(method = "renderArmWithItem")
    private void coeus$hand(AbstractClientPlayer player, float partial, float pitch, InteractionHand hand,
            float swing, ItemStack stack, float equip, PoseStack pose, MultiBufferSource buffers, int light,
            Operation<Void> original) {
        // The lambda forwards the arguments in the original order, with faded in the position of
        // buffers.
        CoeusSpatialPhase.draw(player, partial, buffers, faded -> original.call(
                player, partial, pitch, hand, swing, stack, equip, pose, faded, light));
    }
}
