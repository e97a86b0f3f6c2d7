/*
 * Wraps player removal and respawn in two nested scopes: an outer GuardBoundary.call keyed by a
 * per-method permit and an inner GuardLifecycle.run, with the original method running innermost.
 * Each permit is issued once, when the class initializes.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLifecycle;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Runs player removal and respawn inside the guard lifecycle. */
@Mixin(PlayerList.class)
public abstract class GuardPlayerLifecycleMixin {
    @Unique private static final Object guard$logoutPermit=GuardBoundary.issue(PlayerList.class,"guard$logout");
    @Unique private static final Object guard$respawnPermit=GuardBoundary.issue(PlayerList.class,"guard$respawn");

    /**
     * remove returns nothing, so the inner supplier returns null just to fit the value-returning
     * form of both calls.
     */
    @WrapMethod(method="remove")private void guard$logout(ServerPlayer p,Operation<Void> original){GuardBoundary.call(guard$logoutPermit,p,()->GuardLifecycle.run(p,()->{original.call(p);return null;}));}
    /**
     * The respawned player from the original call is passed back out through both scopes as the
     * method's result.
     */
    @WrapMethod(method="respawn")private ServerPlayer guard$respawn(ServerPlayer p,boolean alive,Operation<ServerPlayer> original){return GuardBoundary.call(guard$respawnPermit,p,()->GuardLifecycle.run(p,()->original.call(p,alive)));}
}
