/*
 * Hooks the return of the combat tracker's recordDamage so TwinsRelicDamage.acceptedDamage
 * receives the source and amount together with the entity that owns the tracker, read through a
 * shadowed field.
 */
package dev.belnerix.twins.mixin;

import dev.belnerix.twins.TwinsRelicDamage;

import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CombatTracker.class)
public abstract class TwinsRelicTrackerMixin {
    /**
     * Shadowed final field holding the LivingEntity this tracker belongs to; it is passed on as
     * the damaged entity.
     */
    @Shadow @Final private LivingEntity f_19277_;

    /** reports each damage entry the combat tracker records to the relic handler */
    @Inject(method = "recordDamage", at = @At("RETURN"))
    private void accepted(DamageSource source, float amount, CallbackInfo ci) {
        // Runs after recordDamage returns, so the handler is called only once the entry has been
        // recorded.
        TwinsRelicDamage.acceptedDamage(f_19277_, source, amount);
    }
}
