/*
 * Routes every guarded entity tick in a level through ControlGuard.entityTick, which receives the
 * entity and a callback that performs the original tick.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.protection.ControlGuard;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Level.class)
public abstract class ControlTickScopeMixin {
    @WrapMethod(method = "guardEntityTick")
    private <T extends Entity> void oe$entityTick(Consumer<T> action, T entity, Operation<Void> original) {
        // The generic action and entity are passed through unchanged, so the callback ticks the
        // same entity in the same way as the unwrapped call.
        ControlGuard.entityTick(entity, () -> original.call(action, entity));
    }
}
