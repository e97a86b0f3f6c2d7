/*
 * Makes every Screen report that it is not a pause screen while HebeRitualClient.active() holds,
 * so opening a menu during the ritual does not pause the game.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.client.HebeRitualClient;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public abstract class HebeRitualPauseMixin {
    @Inject(method = "isPauseScreen", at = @At("RETURN"), cancellable = true)
    private void hebe$continue(CallbackInfoReturnable<Boolean> ci) {
        // Checked at RETURN, so whatever the screen itself answered is overridden only while the
        // ritual is active.
        if (HebeRitualClient.active()) ci.setReturnValue(false);
    }
}
