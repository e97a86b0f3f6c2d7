/*
 * Stops server-side ticking of any entity that RequiemControl reports as frozen, on both the
 * standalone and the passenger tick path. Each stopped entity is passed to RequiemControl.hold
 * first, and then its tick is cancelled.
 */
package dev.belnerix.orpheus.mixin;

import dev.belnerix.orpheus.RequiemControl;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class RequiemServerMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void orpheus$holdWorld(Entity entity, CallbackInfo ci) {
        if (RequiemControl.frozen(entity)) {
            RequiemControl.hold(entity);
            ci.cancel();
        }
    }

    /**
     * On this path only the rider is tested, so a frozen passenger stays held while its vehicle,
     * checked separately on the standalone path, can keep ticking.
     */
    @Inject(method = "tickPassenger", at = @At("HEAD"), cancellable = true)
    private void orpheus$holdRider(Entity vehicle, Entity rider, CallbackInfo ci) {
        if (RequiemControl.frozen(rider)) {
            RequiemControl.hold(rider);
            ci.cancel();
        }
    }
}
