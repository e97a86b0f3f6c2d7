/*
 * Adjusts how much of a hit a LivingEntity's armor may absorb. Before getDamageAfterArmorAbsorb
 * runs, the amount is replaced by the armor-facing share, and that share is pushed onto a
 * per-entity stack. After the method returns, the share is popped and, when the target has
 * erosion, part of what armor removed is added back. The stack is LIFO, so nested calls on the
 * same entity each pop their own input, and it is emptied at the start of every tick.
 */
package dev.belnerix.talos.mixin;

import dev.belnerix.brazen.BrazenStatuses;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.talos.TalosDamage;
import dev.belnerix.talos.TalosModule;

import java.util.ArrayDeque;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets erosion strip part of the armor reduction from incoming damage.
 */
@Mixin(value = LivingEntity.class, remap = false)
public abstract class TalosDamageMixin {
    @Unique private final ArrayDeque<Float> talos$armorInputs = new ArrayDeque<>();

    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"))
    private void talos$clearArmorScope(CallbackInfo ci) {
        // Drops any inputs left unpopped, so a stale value is never paired with a later call's
        // result.
        talos$armorInputs.clear();
    }

    @ModifyVariable(
            method = {"getDamageAfterArmorAbsorb", "m_21161_"},
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float talos$armorInput(float amount, DamageSource source, float original) {
        // Only SLAM sources are split, and armor sees just the share splitArmor returns. Every
        // other source gets only the ordinary share its true-damage frame leaves to armor.
        float physical = source instanceof TalosDamage.Source talosSource
                && talosSource.kind == TalosDamage.Kind.SLAM ? talosSource.splitArmor(amount)
                : TrueDamageSettlement.armorInput((LivingEntity) (Object) this, source, amount);
        talos$armorInputs.push(physical);
        return physical;
    }

    @Inject(method = {"getDamageAfterArmorAbsorb", "m_21161_"}, at = @At("RETURN"), cancellable = true)
    private void talos$armorOutput(DamageSource source, float amount, CallbackInfoReturnable<Float> ci) {
        float physical = ci.getReturnValue();
        float input = talos$armorInputs.isEmpty() ? amount : talos$armorInputs.pop();
        LivingEntity target = (LivingEntity) (Object) this;
        // Erosion is 0 under shared protection. Otherwise it is the larger of 0.5, when
        // target.m_21023_ holds for EROSION, and BrazenStatuses.erosion.
        double erosion = ExProtectionRules.hasSharedProtection(target) ? 0.0D :
                Math.max(target.m_21023_(TalosModule.EROSION.get()) ? 0.50D : 0.0D,
                        BrazenStatuses.erosion(target));
        if (erosion > 0.0D && !source.m_269533_(DamageTypeTags.f_268490_) && input > physical && Float.isFinite(input)) {
            // Gives back the erosion fraction of what armor removed: input 10, result 6 and
            // erosion 0.5 give 10 - 4 * 0.5 = 8. The finiteness check keeps an infinite input from
            // producing NaN here.
            physical = (float) (input - (input - physical) * (1.0D - erosion));
        }
        ci.setReturnValue(physical);
    }
}
