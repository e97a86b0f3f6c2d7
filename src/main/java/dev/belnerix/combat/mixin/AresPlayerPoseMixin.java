/*
 * Makes the player renderer report an empty arm pose for a hand whose stack holds an
 * AresGauntletItem. It does this by answering getArmPose before the vanilla code picks a pose.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.ares.AresGauntletItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The gauntlet reads as an empty guarded hand, never a weapon held in hand. */
@Mixin(PlayerRenderer.class)
public abstract class AresPlayerPoseMixin {
    @Inject(method = "getArmPose", at = @At("HEAD"), cancellable = true)
    private static void ares$notAnItemGrip(AbstractClientPlayer player, InteractionHand hand, CallbackInfoReturnable<HumanoidModel.ArmPose> ci) {
        // Setting a return value on the cancellable callback ends getArmPose here, so the vanilla
        // pose checks for this hand never run. Stacks holding any other item fall through
        // unchanged.
        if (player.m_21120_(hand).m_41720_() instanceof AresGauntletItem) ci.setReturnValue(HumanoidModel.ArmPose.EMPTY);
    }
}
