/*
 * Draws the local player's arm alongside a FaithProofItem held in first person. It does this at
 * the start of ItemInHandRenderer.renderItem, so the item itself still renders afterwards as
 * usual. The arm is drawn through an invoker of the renderer's private renderPlayerArm, inside a
 * pose stack section opened and closed around the transforms.
 */
package dev.belnerix.combat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.faith.FaithProofItem;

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
public abstract class FaithHandRenderMixin {
    /**
     * Exposes the private renderPlayerArm so the arm can be drawn with the caller's pose stack,
     * buffers and light.
     */
    @Invoker("renderPlayerArm")
    protected abstract void faith$renderPlayerArm(PoseStack poseStack, MultiBufferSource source, int light,
            float equip, float swing, HumanoidArm arm);

    @Inject(method = "renderItem", at = @At("HEAD"))
    private void faith$holdingArm(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext context,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource source,
            int packedLight,
            CallbackInfo callback) {
        // Returns early unless the entity is the f_91074_ field of m_91087_(), m_20145_() is
        // false, and the stack's item is a FaithProofItem.
        if (entity != Minecraft.m_91087_().f_91074_
                || entity.m_20145_()
                || !(stack.m_41720_() instanceof FaithProofItem)) {
            return;
        }

        HumanoidArm arm;
        // Only the two first-person contexts choose an arm; third-person, GUI and any other
        // context return without drawing.
        if (context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            arm = HumanoidArm.RIGHT;
        } else if (context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            arm = HumanoidArm.LEFT;
        } else {
            return;
        }

        poseStack.m_85836_();
        try {
            // Every x argument flips sign with the arm. For the right arm the x values are -0.56,
            // then 0.55 (side 1.0), then -0.71949 after the 0.65 scale. For the left arm they are
            // 0.56, -0.55 and 0.71949.
            poseStack.m_252880_(arm == HumanoidArm.RIGHT ? -0.56F : 0.56F, 0.52F, 0.72F);
            float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            poseStack.m_252880_(0.55F * side, -0.43F, -0.71F);
            poseStack.m_85841_(0.65F, 0.65F, 0.65F);
            poseStack.m_252880_(-0.71949F * side, 0.48421F, 0.98037F);
            // Equip and swing are passed as 0, so the arm is drawn with no equip or swing offset.
            faith$renderPlayerArm(poseStack, source, packedLight, 0.0F, 0.0F, arm);
        } finally {
            // In finally, so m_85849_ still runs after m_85836_ when a transform or the arm render
            // throws.
            poseStack.m_85849_();
        }
    }
}
