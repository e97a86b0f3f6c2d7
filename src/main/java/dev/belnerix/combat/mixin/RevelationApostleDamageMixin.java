/*
 * Wraps the boss's m_21153_ method in three AresDamageHooks calls: record the requested value at
 * the head, let the hooks replace the argument when it is stored, then close the request at
 * return. @Pseudo and require = 0 let this load with nothing injected when the target class or
 * method is absent.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.ares.AresDamageHooks;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes the Apostle boss's setHealth requests through Ares' damage hooks.
 */
@Pseudo
@Mixin(targets = "com.Polarice3.Goety.common.entities.boss.Apostle", remap = false, priority = 2_000)
public abstract class RevelationApostleDamageMixin {
	@Inject(method = "m_21153_", at = @At("HEAD"), remap = false, require = 0)
	private void imaginationkiller$resolvedRequest(float health, CallbackInfo ci) {
		AresDamageHooks.rememberHealthRequest(
				(LivingEntity) (Object) this, health);
	}

	/**
	 * Changes the value whenever the method assigns to its float argument, taking what
	 * AresDamageHooks resolves for this entity; with no such assignment this hook does nothing.
	 */
	@ModifyVariable(method = "m_21153_", at = @At("STORE"), argsOnly = true,
			ordinal = 0, remap = false, require = 0)
	private float imaginationkiller$preserveResolvedHealth(float health) {
		return AresDamageHooks.resolvedHealthRequest(
				(LivingEntity) (Object) this, health);
	}

	@Inject(method = "m_21153_", at = @At("RETURN"), remap = false, require = 0)
	private void imaginationkiller$closeHealthRequest(float health,
			CallbackInfo ci) {
		// Closes the request opened at the head, once for each return path.
		AresDamageHooks.endHealthRequest((LivingEntity) (Object) this);
	}
}
