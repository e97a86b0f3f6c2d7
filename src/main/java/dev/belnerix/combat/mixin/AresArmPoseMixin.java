/*
 * Adjusts the humanoid model for players that AresArmRenderer reports as equipped. While the
 * player's f_20912_ is the main hand, the attack arm is forced to the right. After setupAnim, the
 * shadowed f_102811_ part is posed either as a fixed guard or as a swing scaled by the attack
 * progress. The pose step is skipped when AresArmRenderer.nativeArm() is true.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.client.AresArmRenderer;
import dev.belnerix.client.AresCombatAnimation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HumanoidModel.class)
public abstract class AresArmPoseMixin {
    @Shadow public ModelPart f_102811_;

    @Inject(method = "getAttackArm", at = @At("HEAD"), cancellable = true)
    private void ares$rightAttack(LivingEntity entity, CallbackInfoReturnable<HumanoidArm> ci) {
        // Cancels and returns RIGHT only for equipped players whose f_20912_ is the main hand.
        // Every other case falls through to the vanilla choice.
        if (entity instanceof Player player && AresArmRenderer.equipped(player)
                && entity.f_20912_ == InteractionHand.MAIN_HAND)
            ci.setReturnValue(HumanoidArm.RIGHT);
    }

    /**
     * Injected at TAIL, so these rotations overwrite whatever setupAnim has already set on the
     * part.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void ares$rightArmPose(LivingEntity entity, float limbSwing, float limbAmount, float age, float headYaw,
                                   float headPitch, CallbackInfo ci) {
        if (!(entity instanceof Player player) || !AresArmRenderer.equipped(player) || AresArmRenderer.nativeArm()) return;
        // Guard pose while using the gauntlet, otherwise a simple swing when no combat animation is enabled.
        if (!AresCombatAnimation.active(player) && player.m_6117_() && player.m_7655_() == InteractionHand.MAIN_HAND) {
            // The guard angles are fixed, so the pose does not depend on limb swing or age.
            f_102811_.f_104203_ = -1.25F;
            f_102811_.f_104204_ = -0.45F;
            f_102811_.f_104205_ = -0.45F;
        } else if (!AresCombatAnimation.enabled() && player.f_20911_ && player.f_20912_ == InteractionHand.MAIN_HAND) {
            // attack is read with the frame's partial tick from MinecraftFrame, so the swing is
            // interpolated between ticks.
            float attack = player.m_21324_(MinecraftFrame.partial());
            // A single extension factor scales all three rotations, so the pose keeps its shape
            // and only its size varies with attack.
            float extension = Mth.m_14031_(Mth.m_14116_(attack) * (float) Math.PI);
            f_102811_.f_104203_ = -1.65F * extension;
            f_102811_.f_104204_ = -0.12F * extension;
            f_102811_.f_104205_ = -0.08F * extension;
        }
    }

    /**
     * Reads the frame value passed to m_21324_ from the Minecraft client instance.
     */
    private static final class MinecraftFrame {
        static float partial() {
            return Minecraft.m_91087_().m_91296_();
        }
    }
}
