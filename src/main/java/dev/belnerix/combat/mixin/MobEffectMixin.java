/*
 * Cancels a MobEffect's instant application at its HEAD whenever EffectBoosting.denies accepts the
 * target and this effect. In that case none of the effect's instant work runs.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.EffectBoosting;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MobEffect.class)
public abstract class MobEffectMixin {
    @Inject(method = "applyInstantenousEffect",
        at = @At("HEAD"), cancellable = true)
    private void imaginationkiller$denyInstantHarm(Entity entity, Entity ignoredEntity, LivingEntity target, int amplifier,
        double magicDamageEquivalent, CallbackInfo ci) {
        // Only the target is consulted; the source entities, amplifier and the double argument do
        // not affect the decision.
        if (EffectBoosting.denies(target, (MobEffect) (Object) this))
            ci.cancel();
    }
}
