/*
 * Replaces the damage amount at the start of Forge's living-damage hook with what
 * BattleSettlement.prepareFinal returns for the target, source and incoming amount.
 */
package dev.belnerix.kyknoscombat.mixin;

import dev.belnerix.colchis.BattleSettlement;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class OutgoingForgeMixin {
    /**
     * In this static hook, local slot 2 is the amount, after target in slot 0 and source in slot
     * 1.
     */
    @ModifyVariable(method = "onLivingDamage", at = @At("HEAD"), argsOnly = true, index = 2)
    private static float kyknos$prepare(float amount, LivingEntity target, DamageSource source, float original) {
        return BattleSettlement.prepareFinal(target, source, amount);
    }
}
