/*
 * Does for LivingHurtEvent what the damage-event hook does for LivingDamageEvent: a new amount
 * that OmphalosGuard.blockDamage rejects cancels the event and keeps the previous amount. Both
 * cancels are needed, one for the event and one for the setter.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.OmphalosGuard;

import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingHurtEvent.class, remap = false, priority = 1100)
public abstract class OmphalosHurtEventMixin {
    @Inject(method = "setAmount", at = @At("HEAD"), cancellable = true)
    private void omphalos$invalidAmount(float amount, CallbackInfo ci) {
        LivingHurtEvent event = (LivingHurtEvent) (Object) this;
        if (OmphalosGuard.blockDamage(event.getEntity(), event.getSource(), amount)) {
            event.setCanceled(true);
            ci.cancel();
        }
    }
}
