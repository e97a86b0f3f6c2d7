/*
 * Runs ThyrsusControl.beforeAi at the start of every mob's server AI step and cancels the rest of
 * that step when it returns true.
 */
package dev.belnerix.thyrsus.mixin;

import dev.belnerix.thyrsus.ThyrsusControl;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class ThyrsusMobMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void thyrsus$ai(CallbackInfo info) {
        // The double cast is needed because the mixin class is not a Mob at compile time.
        if (ThyrsusControl.beforeAi((Mob) (Object) this)) info.cancel();
    }
}
