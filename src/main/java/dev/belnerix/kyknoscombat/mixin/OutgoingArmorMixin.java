package dev.belnerix.kyknoscombat.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = LivingEntity.class, remap = false)
public abstract class OutgoingArmorMixin {
    /**
     * The armor stage of a hit: for a source that carries an outgoing context, only its
     * armorFraction share of the target's armor applies. Toughness applies in full. For example,
     * 20 armor at 0.10 absorbs as 2 armor.
     */
    @WrapOperation(method = {"getDamageAfterArmorAbsorb", "m_21161_"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/damagesource/CombatRules;m_19272_(FFF)F"))
    private float kyknos$armorShare(float damage, float armor, float toughness, Operation<Float> original,
            DamageSource source, float amount) {
        return original.call(damage, source instanceof OutgoingDamageContext context
                ? armor * context.armorFraction() : armor, toughness);
    }
}
