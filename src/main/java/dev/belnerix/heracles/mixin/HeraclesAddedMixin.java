/*
 * Hands each arrow-type entity to HeraclesAmmo once the entity has been added to a world.
 */
package dev.belnerix.heracles.mixin;

import dev.belnerix.heracles.HeraclesAmmo;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class HeraclesAddedMixin {
    /**
     * Hooks the end of onAddedToWorld, so the arrow is already in the world when handed over;
     * remap is off because this method is not a vanilla name.
     */
    @Inject(method = "onAddedToWorld", at = @At("RETURN"), remap = false)
    private void heracles$added(CallbackInfo callback) {
        // Every entity passes through here, so only AbstractArrow instances are forwarded and all
        // others are ignored.
        if ((Object) this instanceof AbstractArrow arrow) {
            HeraclesAmmo.added(arrow);
        }
    }
}
