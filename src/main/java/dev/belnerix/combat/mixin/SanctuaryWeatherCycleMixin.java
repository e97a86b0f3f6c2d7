/*
 * Freezes the stored weather of the sanctuary ServerLevel: the weather cycle is cancelled there,
 * and so are writes of new weather parameters, while other levels run vanilla code.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.sanctuary.SanctuaryKeys;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public class SanctuaryWeatherCycleMixin {
    @Inject(method = "advanceWeatherCycle", at = @At("HEAD"), cancellable = true)
    private void oe$fixed(CallbackInfo ci) {
        if (((ServerLevel)(Object)this).m_46472_().equals(SanctuaryKeys.LEVEL)) ci.cancel();
    }

    @Inject(method = "setWeatherParameters", at = @At("HEAD"), cancellable = true)
    private void oe$weather(int clear, int rain, boolean raining, boolean thunder, CallbackInfo ci) {
        // All four arguments are discarded for the sanctuary, so weather state set from elsewhere
        // stays as it was.
        if (((ServerLevel)(Object)this).m_46472_().equals(SanctuaryKeys.LEVEL)) ci.cancel();
    }
}
