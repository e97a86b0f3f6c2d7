/*
 * Mixes into the mod's own BowCombatEvents class. remap is off because the target is not a
 * Minecraft class.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.ares.AresDamageHooks;
import dev.belnerix.combat.BowCombatEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes every defensive replacement marked by the bow combat events on to Ares. */
@Mixin(value = BowCombatEvents.class, remap = false)
public abstract class AresDefensiveOutcomeMixin {

    /**
     * At HEAD, Ares receives the target and the replacement source before
     * markDefensiveReplacement's own body runs. Nothing is cancelled, so the bow logic still
     * proceeds.
     */
    @Inject(method = "markDefensiveReplacement", at = @At("HEAD"), remap = false)
    private static void ares$rememberExistingProtection(LivingEntity target, DamageSource replacement, CallbackInfo ci) {
        AresDamageHooks.defensiveReplacement(target, replacement);
    }
}
