/*
 * Splits a MixedMagicDamage hit into two parts, and each part goes through a different absorption
 * path. Other sources, or those with magicFraction() of zero or less, pass through unchanged. The
 * armor step and the magic step compute their split differently. The armor step uses
 * magicFraction(), while the magic step uses MixedMagicSettlement.ratio.
 */
package dev.belnerix.combat.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.combat.MixedMagicDamage;
import dev.belnerix.combat.MixedMagicSettlement;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntity.class)
public abstract class MixedMagicMixin {
    @WrapMethod(method = "getDamageAfterArmorAbsorb")
    private float orion$armor(DamageSource source, float amount, Operation<Float> original) {
        if (!(source instanceof MixedMagicDamage mixed) || mixed.magicFraction() <= 0.0F) {
            return original.call(source, amount);
        }
        // With 10 damage and a fraction of 0.3, magic is 3; armor absorption runs on the other 7,
        // and MixedMagicSettlement.armored combines that result with the 3.
        float magic = amount * mixed.magicFraction();
        return MixedMagicSettlement.armored((LivingEntity) (Object) this,
            source, original.call(source, amount - magic), magic);
    }

    @WrapMethod(method = "getDamageAfterMagicAbsorb")
    private float orion$magic(DamageSource source, float amount, Operation<Float> original) {
        if (!(source instanceof MixedMagicDamage mixed) || mixed.magicFraction() <= 0.0F) {
            return original.call(source, amount);
        }
        // With 10 damage and a ratio of 0.4, the result is original(source, 6) plus
        // original(magicSource, 4), so the wrapped method runs twice.
        float magic = amount * MixedMagicSettlement.ratio((LivingEntity) (Object) this, source);
        return original.call(source, amount - magic) + original.call(mixed.magicSource(), magic);
    }
}
