/*
 * Forces fixed sky values for the level whose m_46472_() equals SanctuaryKeys.LEVEL. Each hooked
 * Level getter checks this at HEAD and, on a match, returns its constant before vanilla code runs,
 * while every other level falls through unchanged.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.sanctuary.SanctuaryKeys;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class SanctuaryClimateMixin {
    private boolean oe$sanctuary() {
        return ((Level)(Object)this).m_46472_().equals(SanctuaryKeys.LEVEL);
    }

    @Inject(method = "getDayTime", at = @At("HEAD"), cancellable = true)
    private void oe$night(CallbackInfoReturnable<Long> ci) {
        // 18000 is midnight in the 24000-tick day, so the sanctuary always reads as deep night.
        if (oe$sanctuary()) ci.setReturnValue(18_000L);
    }

    @Inject(method = {"getRainLevel", "getThunderLevel"}, at = @At("HEAD"), cancellable = true)
    private void oe$storm(float partial, CallbackInfoReturnable<Float> ci) {
        if (oe$sanctuary()) ci.setReturnValue(1.0F);
    }

    @Inject(method = {"isRaining", "isThundering"}, at = @At("HEAD"), cancellable = true)
    private void oe$wet(CallbackInfoReturnable<Boolean> ci) {
        if (oe$sanctuary()) ci.setReturnValue(true);
    }
}
