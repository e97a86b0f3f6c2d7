/*
 * Intercepts the static deal method of an external absolute-damage class, which @Pseudo lets be
 * absent at build time, and for targets SharedGuard protects that are not admin, replaces the
 * absolute result with SharedGuard's ordinary damage calculation.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes Yuyu's absolute damage against guarded entities through ordinary damage. */
@Pseudo
@Mixin(targets = "com.yuyu.core.utils.AbsoluteDamage", remap = false, priority = 1500)
public abstract class YuyuAbsoluteMixin {

    @Inject(method = "deal(Lnet/minecraft/world/entity/LivingEntity;FLnet/minecraft/world/damagesource/DamageSource;)F",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void ikguard$gate0(LivingEntity target, float amount,
                                      DamageSource source,
                                      CallbackInfoReturnable<Float> ci) {
        if (SharedGuard.protects(target) && !SharedGuard.admin(target)) {
            // Setting the return value at HEAD cancels the original method, so the caller receives
            // SharedGuard's float instead of the absolute amount; admin or unprotected targets
            // skip this and run deal unchanged.
            ci.setReturnValue(SharedGuard.ordinaryDamage(target, amount, source));
        }
    }
}
