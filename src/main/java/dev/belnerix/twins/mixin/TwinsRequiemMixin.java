/*
 * Hooks the end of RequiemControl.freeze so that a twin is paused through pauseForRequiem(true) as
 * soon as RequiemControl.frozen confirms it is frozen; other mobs are left alone.
 */
package dev.belnerix.twins.mixin;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.orpheus.RequiemControl;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RequiemControl.class, remap = false)
public abstract class TwinsRequiemMixin {
    /**
     * Pauses a twin as soon as Requiem has frozen it.
     */
    @Inject(method = "freeze", at = @At("RETURN"), remap = false)
    private static void twins$pauseImmediately(Mob mob, int ticks, CallbackInfo ci) {
        // The pause is applied only when frozen() reports true after freeze has returned, not
        // merely because freeze was called.
        if (mob instanceof AloEntity a && RequiemControl.frozen(a)) a.pauseForRequiem(true);
    }
}
