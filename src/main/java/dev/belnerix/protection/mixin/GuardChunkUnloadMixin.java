/*
 * Wraps the section manager's stopTracking and unloadEntity. For Entity instances, each step runs
 * inside GuardBoundary with its own permit and then inside GuardLifecycle: untracking goes through
 * GuardLifecycle.untrack and unloading through GuardLifecycle.run. Any other EntityAccess skips
 * both layers and reaches the original directly.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLifecycle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(PersistentEntitySectionManager.class)
public abstract class GuardChunkUnloadMixin {
    /**
     * Separate permits let the boundary tell untracking and unloading apart.
     */
    @Unique private static final Object guard$untrackPermit = GuardBoundary.issue(
            PersistentEntitySectionManager.class, "guard$untrack");
    @Unique private static final Object guard$unloadPermit = GuardBoundary.issue(
            PersistentEntitySectionManager.class, "guard$unload");

    @WrapMethod(method = "stopTracking")
    private void guard$untrack(EntityAccess access, Operation<Void> original) {
        // Only Entity instances can be handed to the guard; other accessors keep the original
        // path.
        if (access instanceof Entity e) {
            GuardBoundary.run(guard$untrackPermit, e,
                    () -> GuardLifecycle.untrack(e, () -> original.call(access)));
        } else {
            original.call(access);
        }
    }

    @WrapMethod(method = "unloadEntity")
    private void guard$unload(EntityAccess access, Operation<Void> original) {
        if (access instanceof Entity e) {
            // GuardBoundary.call and GuardLifecycle.run take a value-returning callback, so the
            // void unload is adapted by returning null, which is then discarded.
            GuardBoundary.call(guard$unloadPermit, e, () -> GuardLifecycle.run(e, () -> {
                original.call(access);
                return null;
            }));
        } else {
            original.call(access);
        }
    }
}
