/*
 * Cancels a static detach call on an external controller-detacher class whenever
 * SharedGuard.rejectExecution refuses the target entity; otherwise the call runs as normal.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rejects Yuyu's controller detachment of guarded entities. */
@Pseudo
@Mixin(targets = "com.yuyu.core.utils.EntityControllerDetacher",
        remap = false, priority = 1500)
public abstract class YuyuDetachMixin {

    @Inject(method = "detach(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void ikguard$gate0(Entity target, CallbackInfo ci) {
        if (SharedGuard.rejectExecution(target)) {
            // Cancelling this void method at HEAD skips its whole body, so the entity is never
            // detached.
            ci.cancel();
        }
    }
}
