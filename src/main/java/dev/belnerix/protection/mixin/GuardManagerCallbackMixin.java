/*
 * Wraps the per-entity callback of the persistent section manager. Moves of a real Entity run
 * inside a permitted GuardBoundary scope that hands control to GuardLifecycle.move, and removals
 * are cancelled at their start whenever SharedGuard.blockRemoval says so. Callback holders that
 * are not Entity instances pass straight through.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLifecycle;
import dev.belnerix.protection.SharedGuard;

import java.lang.invoke.MethodHandles;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs entity moves under a callback permit and lets the guard veto removal. */
@Mixin(targets = "net.minecraft.world.level.entity.PersistentEntitySectionManager$Callback")
public abstract class GuardManagerCallbackMixin {
    /**
     * lookupClass() runs in the static initializer merged into the target, so the permit is keyed
     * to the callback class, which this mixin can only name as a string.
     */
    @Unique private static final Object guard$movePermit=GuardBoundary.issue(MethodHandles.lookup().lookupClass(),"guard$move");
    @Shadow @Final private EntityAccess f_157609_;
    @WrapMethod(method="onMove") private void guard$move(Operation<Void> original){if(f_157609_ instanceof Entity entity)GuardBoundary.run(guard$movePermit,entity,()->GuardLifecycle.move(entity,()->original.call()));else original.call();}
    /**
     * Cancelling at HEAD skips the whole onRemove body, so none of its work runs for a blocked
     * removal.
     */
    @Inject(method="onRemove",at=@At("HEAD"),cancellable=true)private void guard$remove(Entity.RemovalReason reason,CallbackInfo ci){if(f_157609_ instanceof Entity entity&&SharedGuard.blockRemoval(entity,reason))ci.cancel();}
}
