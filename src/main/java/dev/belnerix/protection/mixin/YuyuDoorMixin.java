/*
 * Stops an external stack door from being armed against an entity by cancelling the static arm
 * call at its head when SharedGuard.rejectExecution refuses that entity.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rejects Yuyu's stack door being armed against guarded entities. */
@Pseudo
@Mixin(targets = "com.yuyu.core.utils.StackDoor", remap = false, priority = 1500)
public abstract class YuyuDoorMixin {

    @Inject(method = "arm(Ljava/lang/Object;Ljava/lang/String;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void ikguard$gate0(Object target, String trigger, CallbackInfo ci) {
        // arm takes a plain Object, so a target that is not an Entity, null included, fails the
        // pattern match and arming goes ahead; the trigger string is never examined.
        if (target instanceof Entity e && SharedGuard.rejectExecution(e)) {
            ci.cancel();
        }
    }
}
