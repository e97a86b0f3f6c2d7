/*
 * Exposes LivingEntity.getDamageAfterMagicAbsorb as titan$magic, so code can cast any LivingEntity
 * to this interface to get damage after magic absorption.
 */
package dev.belnerix.combat.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface TitanMagicAccess {
    @Invoker("getDamageAfterMagicAbsorb")
    float titan$magic(DamageSource source, float amount);
}
