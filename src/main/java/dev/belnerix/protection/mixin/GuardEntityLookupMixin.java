/*
 * Lets GuardLifecycle keep an entity in the level's entity lookup: removal is cancelled before it
 * starts whenever blockIndexRemoval returns true for an Entity.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardLifecycle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityLookup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityLookup.class)
public abstract class GuardEntityLookupMixin {
    @Inject(method = "remove", at = @At("HEAD"), cancellable = true)
    private void guard$remove(EntityAccess e, CallbackInfo ci) {
        // Cancelling at HEAD leaves the index untouched. An accessor that is not an Entity is
        // never cancelled here.
        if (e instanceof Entity entity && GuardLifecycle.blockIndexRemoval(entity)) ci.cancel();
    }
}
