/*
 * Wraps Entity.load so that, for living entities, the original load runs inside a GuardBoundary
 * scope under a class-wide restore permit and, within that, inside SharedGuard.restore for the
 * entity.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.SharedGuard;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Runs loading of living entities inside the guard's restore scope. */
@Mixin(Entity.class)
public abstract class RestoreScopeMixin {
    @Unique private static final Object guard$restorePermit=GuardBoundary.issue(Entity.class,"guard$restore");

    /**
     * Other entities load unchanged. The check goes through (Object)this because the mixin class
     * itself is unrelated to LivingEntity, and a direct instanceof would not compile.
     */
    @WrapMethod(method="load")private void guard$restore(CompoundTag tag,Operation<Void> original){if((Object)this instanceof LivingEntity living)GuardBoundary.run(guard$restorePermit,living,()->SharedGuard.restore(living,()->original.call(tag)));else original.call(tag);}
}
