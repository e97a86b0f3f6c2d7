/*
 * Routes every LivingEntity.hurt call through two layers: GuardBoundary.call with a permit issued
 * once for this class, and inside it GuardDamage.hurt, which receives the entity, source, amount
 * and the original hurt as a callback. The boolean that hurt returns is whatever these layers
 * return.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardDamage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntity.class)
public abstract class DamageScopeMixin {
    /**
     * Issued once at class load for LivingEntity under the handler's name; every hurt call passes
     * this same permit.
     */
    @Unique private static final Object guard$hurtPermit = GuardBoundary.issue(LivingEntity.class, "guard$hurt");

    @WrapMethod(method = "hurt")
    private boolean guard$hurt(DamageSource source, float amount, Operation<Boolean> original) {
        return GuardBoundary.call(guard$hurtPermit, this, () ->
                GuardDamage.hurt((LivingEntity) (Object) this, source, amount,
                        () -> original.call(source, amount)));
    }
}
