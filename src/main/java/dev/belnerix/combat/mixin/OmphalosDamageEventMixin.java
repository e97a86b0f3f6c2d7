/*
 * Lets OmphalosGuard veto a changed amount on a Forge LivingDamageEvent. When blockDamage rejects
 * the new amount, the event is cancelled and the old amount stays in place.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.OmphalosGuard;

import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingDamageEvent.class, remap = false, priority = 1100)
public abstract class OmphalosDamageEventMixin {
    @Inject(method = "setAmount", at = @At("HEAD"), cancellable = true)
    private void omphalos$invalidAmount(float amount, CallbackInfo ci) {
        LivingDamageEvent event = (LivingDamageEvent) (Object) this;
        if (OmphalosGuard.blockDamage(event.getEntity(), event.getSource(), amount)) {
            // Both cancels are needed: one stops the event, the other skips the setter body.
            event.setCanceled(true);
            ci.cancel();
        }
    }
}
