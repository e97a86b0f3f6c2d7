/*
 * Reports entity removal and world joining to the guard, and filters reads of the removal reason.
 * After setRemoved returns, GuardLifecycle.removed is told through GuardBoundary if the reason was
 * stored. Before isRemoved or getRemovalReason read the field, a reason that
 * GuardLifecycle.forgedRemoval flags is wiped. onAddedToWorld hands the entity to
 * SharedGuard.joined under its own permit.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLifecycle;
import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class GuardLifecycleMixin {
    @Unique private static final Object guard$joinPermit = GuardBoundary.issue(
            Entity.class, "guard$joined");
    @Unique private static final Object guard$removePermit = GuardBoundary.issue(
            Entity.class, "guard$removed");
    @Shadow private Entity.RemovalReason f_146795_;

    @Inject(method = "setRemoved", at = @At("RETURN"))
    private void guard$removed(Entity.RemovalReason reason, CallbackInfo ci) {
        // The notice is sent only if the field now holds this exact reason; if it holds anything
        // else after setRemoved, nothing is reported.
        if (this.f_146795_ == reason) {
            GuardBoundary.run(guard$removePermit, this,
                    () -> GuardLifecycle.removed((Entity) (Object) this, reason));
        }
    }

    // Clears a removal reason the guard does not accept before it is read.
    @Inject(method = {"isRemoved", "getRemovalReason"}, at = @At("HEAD"))
    private void guard$removalRead(CallbackInfoReturnable<?> ci) {
        // Runs at the head of both readers, so clearing the field here makes them report no
        // removal at all.
        if (GuardLifecycle.forgedRemoval((Entity) (Object) this, this.f_146795_)) {
            this.f_146795_ = null;
        }
    }

    /**
     * remap is off because onAddedToWorld is a Forge method with a plain name.
     */
    @Inject(method = "onAddedToWorld", at = @At("HEAD"), remap = false)
    private void guard$joined(CallbackInfo ci) {
        // The join uses its own permit, separate from removal, so the boundary can tell the two
        // apart.
        GuardBoundary.run(guard$joinPermit, this, () -> SharedGuard.joined((Entity) (Object) this));
    }
}
