/*
 * Forces the client night-vision scale to 1.0 when the entity has the effect checked by m_21023_
 * and StatueSanctuary reports an Artemis statue near the entity's position. Otherwise the original
 * method runs.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.statue.StatueKind;
import dev.belnerix.statue.StatueSanctuary;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps Night Vision at full strength near an Artemis statue. */
@Mixin(GameRenderer.class)
public abstract class SanctuaryNightVisionMixin {
	@Inject(method = "getNightVisionScale", at = @At("HEAD"), cancellable = true)
	private static void sanctuary$steadyNightVision(LivingEntity entity, float partial,
			CallbackInfoReturnable<Float> cir) {
		// Both conditions must hold; when either fails the return value is left unset and vanilla
		// computes the scale.
		if (entity.m_21023_(MobEffects.f_19611_)
				&& StatueSanctuary.near(entity.m_9236_(), entity.m_20182_(), StatueKind.ARTEMIS)) cir.setReturnValue(1.0F);
	}
}
