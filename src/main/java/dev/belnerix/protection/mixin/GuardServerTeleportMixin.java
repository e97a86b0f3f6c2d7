/*
 * Wraps ServerPlayer's teleport to a target level, coordinates and rotation so that the original
 * runs inside a GuardBoundary.call scope keyed by a class-wide permit and, within that, inside
 * GuardLifecycle.run for the player.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLifecycle;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Runs level-changing player teleports inside the guard lifecycle.
 * Other movement is not wrapped.
 */
@Mixin(ServerPlayer.class)
public abstract class GuardServerTeleportMixin {
    @Unique private static final Object guard$teleportPermit=GuardBoundary.issue(ServerPlayer.class,"guard$dimension");

    @WrapMethod(method="teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V")private void guard$teleport(ServerLevel level,double x,double y,double z,float yaw,float pitch,Operation<Void> original){
        // The boundary is given this as the subject while the lifecycle gets it cast to
        // ServerPlayer. The supplier returns null because the wrapped method is void.
        GuardBoundary.call(guard$teleportPermit,this,()->GuardLifecycle.run((ServerPlayer)(Object)this,()->{original.call(level,x,y,z,yaw,pitch);return null;}));
    }
}
