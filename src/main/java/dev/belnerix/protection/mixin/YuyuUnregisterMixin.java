/*
 * Gates the static unregister call in com.yuyu.core.utils.LevelUnregister: when
 * SharedGuard.rejectExecution refuses the entity, the call returns false at its head and the body
 * never runs.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.yuyu.core.utils.LevelUnregister", remap = false, priority = 1500)
public abstract class YuyuUnregisterMixin {
	/**
	 * The target is a plain Entity, and a refusal makes unregister report false, so callers see
	 * that nothing was unregistered.
	 */
	@Inject(method = "unregister(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true,
			require = 1)
	private static void ikguard$gate0(final Entity target, final CallbackInfoReturnable<Boolean> ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.setReturnValue(false);
		}
	}
}
