/*
 * Exposes four private Entity fields to the guard through GuardEntityAccess: reading and replacing
 * the in-level callback, clearing the removal reason and setting the added-to-world flag. The
 * setters write the fields directly, with no checks or events.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardEntityAccess;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityInLevelCallback;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Entity.class)
public abstract class GuardEntityAccessMixin implements GuardEntityAccess {
    @Shadow private EntityInLevelCallback f_146801_;
    @Shadow private Entity.RemovalReason f_146795_;
    /**
     * remap is off because this field has a plain, unmapped name.
     */
    @Shadow(remap = false) private boolean isAddedToWorld;

    public EntityInLevelCallback oe$callback() {
        return f_146801_;
    }

    public void oe$callback(EntityInLevelCallback value) {
        f_146801_ = value;
    }

    public void oe$clearRemoval() {
        f_146795_ = null;
    }

    public void oe$added(boolean value) {
        isAddedToWorld = value;
    }
}
