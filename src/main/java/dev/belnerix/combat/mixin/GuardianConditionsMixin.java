/*
 * Makes every TargetingConditions.test fail for a target hidden by Guardian stealth, before any of
 * its range or other checks run.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.GuardianStealth;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TargetingConditions.class)
public abstract class GuardianConditionsMixin {
    @Inject(method = "test", at = @At("HEAD"), cancellable = true)
    private void guardian$test(LivingEntity source, LivingEntity target, CallbackInfoReturnable<Boolean> callback) {
        if (GuardianStealth.hidden(target)) {
            // Setting the return value cancels test, so false is returned whatever the source
            // entity.
            callback.setReturnValue(false);
        }
    }
}
