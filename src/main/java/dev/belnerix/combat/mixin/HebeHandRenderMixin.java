/*
 * Draws the player's own arm in first person when a HebeChaliceItem is rendered in hand, before
 * the item itself. The hook runs at the head of renderItem and never cancels it, so the item is
 * still drawn afterwards. It reaches the arm renderer through the hebe$renderPlayerArm invoker.
 */
package dev.belnerix.combat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.hebe.HebeChaliceItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class HebeHandRenderMixin {
    @Invoker("renderPlayerArm")
    protected abstract void hebe$renderPlayerArm(
            PoseStack pose, MultiBufferSource buffers, int light, float equippedProgress,
            float swingProgress, HumanoidArm arm);

    @Inject(method = "renderItem", at = @At("HEAD"))
    private void hebe$drawHoldingArm(
            LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Skips any entity other than the f_91074_ of the client returned by m_91087_, any entity
        // for which m_20145_ is true, and every other item.
        if (entity != Minecraft.m_91087_().f_91074_ || entity.m_20145_() || !(stack.m_41720_() instanceof HebeChaliceItem)) {
            return;
        }

        HumanoidArm arm;
        if (context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            arm = HumanoidArm.RIGHT;
        } else if (context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            arm = HumanoidArm.LEFT;
        } else {
            return;
        }

        // Paired with m_85849_ in the finally block so the pose stack is restored even if arm
        // rendering throws.
        pose.m_85836_();
        try {
            // Only the X sign differs between the two arms in both offsets, so the left arm
            // mirrors the right.
            pose.m_252880_(arm == HumanoidArm.RIGHT ? -0.56F : 0.56F, 0.52F, 0.72F);
            pose.m_252880_(arm == HumanoidArm.RIGHT ? -0.25038F : 0.25038F, 0.08544F, 0.28487F);
            // Zero is passed for both equipped and swing progress.
            hebe$renderPlayerArm(pose, buffers, light, 0F, 0F, arm);
        } finally {
            pose.m_85849_();
        }
    }
}
