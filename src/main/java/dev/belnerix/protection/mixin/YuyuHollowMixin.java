/*
 * Gates the static hollow call in com.yuyu.core.utils.StoredHealthHollow: when
 * SharedGuard.rejectExecution refuses the target, the call ends at its head and returns false.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.yuyu.core.utils.StoredHealthHollow", remap = false, priority = 1500)
public abstract class YuyuHollowMixin {
	/**
	 * Unlike the health mixin, which answers true, this gate answers false, so callers see hollow
	 * as not having happened.
	 */
	@Inject(method = "hollow(Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"), cancellable = true,
			require = 1)
	private static void ikguard$gate0(final LivingEntity target, final CallbackInfoReturnable<Boolean> ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.setReturnValue(false);
		}
	}
}
