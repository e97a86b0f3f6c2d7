/*
 * Tells ExSettlement that death handling has started, at the head of Forge's onLivingDeath and
 * before the event posts, so even cancelled deaths register. ExHealthAccessMixin also calls
 * deathEntered at the head of die.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.combat.ex.ExSettlement;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class ExDeathHookMixin {

    @Inject(method = "onLivingDeath", at = @At("HEAD"))
    private static void ex$before(LivingEntity entity, DamageSource source,
                                  CallbackInfoReturnable<Boolean> ci) {
        ExSettlement.deathEntered(entity, source);
    }
}
