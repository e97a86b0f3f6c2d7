/*
 * Hooks renderArmWithItem at its head, and any stack whose item is an AresGauntletItem cancels the
 * vanilla call. For the main hand, and only when m_20145_ is false, the arm is drawn through the
 * renderPlayerArm invoker inside a pushed pose. AresCombatAnimation.applyFirstPerson gets the
 * first chance to move the pose, and the guard tilt applies only when it reports no attack.
 */
package dev.belnerix.combat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.ares.AresGauntletItem;
import dev.belnerix.client.AresCombatAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla first-person rendering of a held gauntlet with the right
 * arm and, while blocking, raises that arm across the view. The gauntlet item
 * itself is never drawn.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class AresFirstPersonMixin {
    @Invoker("renderPlayerArm")
    protected abstract void ares$arm(PoseStack pose, MultiBufferSource buffers, int light, float equip, float swing, HumanoidArm side);

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void ares$wearRightArm(AbstractClientPlayer player, float partial, float pitch, InteractionHand hand,
                                   float swing, ItemStack stack, float equip, PoseStack pose,
                                   MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Any other stack returns early and leaves vanilla rendering unchanged.
        if (!(stack.m_41720_() instanceof AresGauntletItem)) return;
        // An off-hand gauntlet, or a player for whom m_20145_ is true, skips straight to the
        // cancel, so nothing is drawn.
        if (hand == InteractionHand.MAIN_HAND && !player.m_20145_()) {
            pose.m_85836_();
            // try/finally keeps the pose push and pop paired even if rendering throws, so the
            // caller's pose stack stays balanced.
            try {
                pose.m_252880_(-0.08F, 0.34F, -0.12F);
                boolean attack = AresCombatAnimation.applyFirstPerson(player, pose, partial);
                boolean guard = !attack && player.m_6117_() && player.m_7655_() == InteractionHand.MAIN_HAND;
                // block rises from 0 to 1 over five units of m_21252_. For example, 2 plus partial
                // 0.5 gives 2.5 / 5 = 0.5. It stays 0 when not guarding.
                float block = guard ? Mth.m_14036_((player.m_21252_() + partial) / 5.0F, 0.0F, 1.0F) : 0.0F;
                if (block > 0.0F) {
                    pose.m_252880_(-0.2F * block, 0.06F * block, -0.05F * block);
                    // Translating out, rotating, then translating back by the same offset turns
                    // the arm about that point rather than the current origin.
                    pose.m_252880_(0.65F, -0.7F, -0.72F);
                    pose.m_252781_(Axis.f_252403_.m_252977_(32.0F * block));
                    pose.m_252781_(Axis.f_252436_.m_252977_(-8.0F * block));
                    pose.m_252781_(Axis.f_252529_.m_252977_(-4.0F * block));
                    pose.m_252880_(-0.65F, 0.7F, 0.72F);
                }
                // The swing is zeroed during guard or attack so the vanilla swing does not stack
                // on those poses.
                ares$arm(pose, buffers, light, equip, guard || attack ? 0.0F : swing, HumanoidArm.RIGHT);
            } finally {
                pose.m_85849_();
            }
        }
        ci.cancel();
    }
}
