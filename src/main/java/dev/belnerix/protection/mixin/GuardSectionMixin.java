/*
 * Intercepts removal from an entity section: when the entity is an Entity and
 * GuardLifecycle.blockSectionRemoval returns true, the removal is skipped and false is returned.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardLifecycle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntitySection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps an entity in its section when the guard blocks its removal. */
@Mixin(EntitySection.class)
public abstract class GuardSectionMixin {
    /**
     * Returning false at HEAD reports that nothing was removed and leaves the section's contents
     * untouched. Accesses that are not Entity instances are never blocked.
     */
    @Inject(method="remove",at=@At("HEAD"),cancellable=true) private void guard$remove(EntityAccess entity,CallbackInfoReturnable<Boolean> ci){if(entity instanceof Entity actual&&GuardLifecycle.blockSectionRemoval(actual))ci.setReturnValue(false);}
}
