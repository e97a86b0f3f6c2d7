/*
 * Runs Heracles code whenever a Forge heal event's amount is changed, passing the event and the
 * new value to HealingRequests.
 */
package dev.belnerix.heracles.mixin;

import dev.belnerix.heracles.HealingRequests;

import net.minecraftforge.event.entity.living.LivingHealEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingHealEvent.class, remap = false)
public abstract class HealAmountMixin {
    /**
     * Runs at HEAD, so the call sees the requested value before the event stores it; remap is off
     * because the target is a Forge class.
     */
    @Inject(method = "setAmount", at = @At("HEAD"))
    private void heracles$amount(float value, CallbackInfo callback) {
        HealingRequests.amountChanged((LivingHealEvent) (Object) this, value);
    }
}
