/*
 * Blocks a set of static kill, removal and health-changing utilities in
 * com.yuyu.core.utils.SyncedHealthBypass whenever SharedGuard refuses the target entity. Every
 * handler injects at the head of one target overload and asks SharedGuard before the target's own
 * body runs. Most handlers ask rejectExecution(target), while the health setters ask
 * rejectForeignWrite(target, health) with the requested value. On refusal, void targets are
 * cancelled outright and value-returning targets are cut short with a fixed result, so the body
 * never runs. No state is kept here; every decision belongs to SharedGuard.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.yuyu.core.utils.SyncedHealthBypass", remap = false, priority = 1500)
public abstract class YuyuHealthMixin {
	/**
	 * Injecting at HEAD means the guard runs before any of killEntity's own code, and require = 1
	 * makes a missing method signature a load error rather than a silent no-op.
	 */
	@Inject(method = "killEntity(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("HEAD"), cancellable = true,
			require = 1)
	private static void ikguard$gate0(final LivingEntity target, final CallbackInfo ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.cancel();
		}
	}

	/**
	 * Only the target is checked; the killer argument is accepted to match the signature but plays
	 * no part in the decision.
	 */
	@Inject(method = "killEntity(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/player/Player;)V",
			at = @At("HEAD"), cancellable = true, require = 1)
	private static void ikguard$gate1(final LivingEntity target, final Player killer, final CallbackInfo ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.cancel();
		}
	}

	/**
	 * instantKill returns a boolean, so setReturnValue(true) both cancels the body and hands the
	 * caller true without the kill having happened.
	 */
	@Inject(method = "instantKill(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/player/Player;)Z",
			at = @At("HEAD"), cancellable = true, require = 1)
	private static void ikguard$gate2(final LivingEntity target, final Player killer,
			final CallbackInfoReturnable<Boolean> ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.setReturnValue(true);
		}
	}

	/**
	 * The extra boolean is unused here; each instantKill overload gets the same check and the same
	 * forced true result.
	 */
	@Inject(method = "instantKill(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/player/Player;Z)Z",
			at = @At("HEAD"), cancellable = true, require = 1)
	private static void ikguard$gate3(final LivingEntity target, final Player killer, final boolean encoded,
			final CallbackInfoReturnable<Boolean> ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.setReturnValue(true);
		}
	}

	/**
	 * Both trailing booleans are ignored, keeping this overload identical in effect to the two
	 * above.
	 */
	@Inject(method = "instantKill(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/player/Player;ZZ)Z",
			at = @At("HEAD"), cancellable = true, require = 1)
	private static void ikguard$gate4(final LivingEntity target, final Player killer, final boolean encoded,
			final boolean door, final CallbackInfoReturnable<Boolean> ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.setReturnValue(true);
		}
	}

	/**
	 * The strength value has no bearing; a refused target skips annihilationKill at any strength.
	 */
	@Inject(method = "annihilationKill(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/player/Player;I)V",
			at = @At("HEAD"), cancellable = true, require = 1)
	private static void ikguard$gate5(final LivingEntity target, final Player killer, final int strength,
			final CallbackInfo ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.cancel();
		}
	}

	/**
	 * The report flag is likewise ignored, so both annihilationKill overloads behave the same.
	 */
	@Inject(method = "annihilationKill(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/player/Player;IZ)V",
			at = @At("HEAD"), cancellable = true, require = 1)
	private static void ikguard$gate6(final LivingEntity target, final Player killer, final int strength,
			final boolean report, final CallbackInfo ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.cancel();
		}
	}

	/**
	 * The damage source is not consulted, so a refused target is never finalized whatever caused
	 * the death.
	 */
	@Inject(method = "finalizeDeath(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;)V",
			at = @At("HEAD"), cancellable = true, require = 1)
	private static void ikguard$gate7(final LivingEntity target, final DamageSource source, final CallbackInfo ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.cancel();
		}
	}

	/**
	 * registerDeathConfirm and markKilled below are gated the same way, so a refused target gets
	 * no death record from either.
	 */
	@Inject(method = "registerDeathConfirm(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("HEAD"),
			cancellable = true, require = 1)
	private static void ikguard$gate8(final LivingEntity target, final CallbackInfo ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.cancel();
		}
	}

	@Inject(method = "markKilled(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("HEAD"), cancellable = true,
			require = 1)
	private static void ikguard$gate9(final LivingEntity target, final CallbackInfo ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.cancel();
		}
	}

	/**
	 * Both zeroAllPotentialHealth overloads are cancelled for a refused target, whatever the
	 * mechanic flag holds.
	 */
	@Inject(method = "zeroAllPotentialHealth(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("HEAD"),
			cancellable = true, require = 1)
	private static void ikguard$gate10(final LivingEntity target, final CallbackInfo ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.cancel();
		}
	}

	@Inject(method = "zeroAllPotentialHealth(Lnet/minecraft/world/entity/LivingEntity;Z)V", at = @At("HEAD"),
			cancellable = true, require = 1)
	private static void ikguard$gate11(final LivingEntity target, final boolean mechanic, final CallbackInfo ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.cancel();
		}
	}

	/**
	 * nativeRemove takes a plain Entity, so rejectExecution is called with an Entity here; a
	 * refused target makes the call report true while nothing is removed.
	 */
	@Inject(method = "nativeRemove(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true,
			require = 1)
	private static void ikguard$gate12(final Entity target, final CallbackInfoReturnable<Boolean> ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.setReturnValue(true);
		}
	}

	/**
	 * Forcing true makes a refused target answer as whitelisted to whatever code asks
	 * isKillWhitelisted.
	 */
	@Inject(method = "isKillWhitelisted(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true,
			require = 1)
	private static void ikguard$gate13(final Entity target, final CallbackInfoReturnable<Boolean> ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.setReturnValue(true);
		}
	}

	/**
	 * The health setters ask rejectForeignWrite with the requested value, so the decision can
	 * depend on it; for example, setEntityHealth(target, 0.0F) passes 0.0F, and a refusal leaves
	 * the target's health untouched.
	 */
	@Inject(method = "setEntityHealth(Lnet/minecraft/world/entity/LivingEntity;F)V", at = @At("HEAD"), cancellable = true,
			require = 1)
	private static void ikguard$gate14(final LivingEntity target, final float health, final CallbackInfo ci) {
		if (SharedGuard.rejectForeignWrite(target, health)) {
			ci.cancel();
		}
	}

	@Inject(method = "setEntityHealthNative(Lnet/minecraft/world/entity/LivingEntity;F)V", at = @At("HEAD"),
			cancellable = true, require = 1)
	private static void ikguard$gate15(final LivingEntity target, final float health, final CallbackInfo ci) {
		if (SharedGuard.rejectForeignWrite(target, health)) {
			ci.cancel();
		}
	}

	@Inject(method = "setEntityHealthNativeForce(Lnet/minecraft/world/entity/LivingEntity;F)V", at = @At("HEAD"),
			cancellable = true, require = 1)
	private static void ikguard$gate16(final LivingEntity target, final float health, final CallbackInfo ci) {
		if (SharedGuard.rejectForeignWrite(target, health)) {
			ci.cancel();
		}
	}

	@Inject(method = "setEntityHealthNativeRaw(Lnet/minecraft/world/entity/LivingEntity;F)V", at = @At("HEAD"),
			cancellable = true, require = 1)
	private static void ikguard$gate17(final LivingEntity target, final float health, final CallbackInfo ci) {
		if (SharedGuard.rejectForeignWrite(target, health)) {
			ci.cancel();
		}
	}

	/**
	 * This setter returns a boolean, so a refused write is reported as true rather than cancelled
	 * silently.
	 */
	@Inject(method = "setEntityHealthByValueMatch(Lnet/minecraft/world/entity/LivingEntity;F)Z", at = @At("HEAD"),
			cancellable = true, require = 1)
	private static void ikguard$gate18(final LivingEntity target, final float health,
			final CallbackInfoReturnable<Boolean> ci) {
		if (SharedGuard.rejectForeignWrite(target, health)) {
			ci.setReturnValue(true);
		}
	}

	/**
	 * subtractHealthPierce uses rejectExecution rather than the write check, and a refused target
	 * gets 0.0F back, so callers read zero health removed.
	 */
	@Inject(method = "subtractHealthPierce(Lnet/minecraft/world/entity/LivingEntity;F)F", at = @At("HEAD"),
			cancellable = true, require = 1)
	private static void ikguard$gate19(final LivingEntity target, final float amount,
			final CallbackInfoReturnable<Float> ci) {
		if (SharedGuard.rejectExecution(target)) {
			ci.setReturnValue(0.0F);
		}
	}
}
