/*
 * Overrides Entity.isInvisible so a stealth-hidden entity is reported as invisible.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.GuardianStealth;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entities hidden by Guardian stealth report themselves as invisible.
 */
@Mixin(Entity.class)
public abstract class GuardianVisibilityMixin {
    @Inject(method = "isInvisible", at = @At("HEAD"), cancellable = true)
    private void imaginationkiller$guardianVisibility(CallbackInfoReturnable<Boolean> callback) {
        if (GuardianStealth.hidden((Entity) (Object) this)) {
            // Only the hidden case is forced. Other entities fall through to the normal
            // invisibility check.
            callback.setReturnValue(true);
        }
    }
}
