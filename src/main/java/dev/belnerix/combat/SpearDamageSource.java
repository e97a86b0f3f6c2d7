/*
 * Carries the AttackContext frozen when a spear attack began and derives armor, floor and
 * multiplier values from it. Sweeps keep the full fraction, awakened non-sweeps 0.10, and forged
 * non-sweeps one minus the tier's penetration.
 */
package dev.belnerix.combat;

import dev.belnerix.forge.ForgeTierBalance;
import dev.belnerix.kyknoscombat.api.DamagePolicy;
import dev.belnerix.kyknoscombat.api.DamagePolicySource;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.titan.TitanForgeLevel;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SpearDamageSource extends DamageSource implements
        OutgoingDamageContext, DamagePolicySource {
    final SpearCombatEvents.AttackContext context;
    SpearDamageSource(Holder<DamageType> type, Player player, SpearCombatEvents.AttackContext context) { super(type, player); this.context=context;}
    public boolean isAbsoluteStrike() { return context.absoluteStrike; }
    public int titanLevel() { return context.titanLevel; }
    public boolean isForged() { return context.forged; }
    @Override
    public float armorFraction() {
        return isSweep() ? 1F : isAwakened() ? 0.10F
                : isForged() ? 1F- ForgeTierBalance.penetration(
                context.forgeLevel) : 1F;
    }

    @Override
    public float beforeFinalProtection(LivingEntity target, float finalDamage) {
        return finalDamage;
    }

    /**
     * The floor is minimumDamage for the target, so non-sweep hits get a floor of 0.
     */
    @Override
    public DamagePolicy kyknosDamagePolicy(LivingEntity target) {
        float floor = minimumDamage(target);
        return new DamagePolicy(false, true, false, floor);
    }

    public static double sweepFraction(int tier) {
        return TitanForgeLevel.value(tier, 0.03D, 0.05D, 0.08D);
    }

    /**
     * With a fraction of 0.05 and m_21233_ of 200 this gives 10, unless panelDamage is higher.
     */
    public float sweepBase(LivingEntity target) {
        return Math.max(context.panelDamage, target.m_21233_() * (isAwakened()
                ? (float) sweepFraction(context.titanLevel)
                : ForgeTierBalance.sweepFraction(context.forgeLevel)));
    }

    public boolean isSweep() { return context.sweep; }
    public boolean isAwakened() { return context.awakened; }
    /**
     * Gives the same values as armorFraction, except that an unforged, unawakened non-sweep gets
     * 0.80 instead of 1.
     */
    public float armorMultiplier() { return isSweep() ? 1F : isAwakened() ? 0.10F
            : isForged()
            ? 1F - ForgeTierBalance.penetration(context.forgeLevel)
            : 0.80F; }
    public float damageMultiplier() { return context.multiplier; }
    /**
     * Plain sweeps use the panel-based floor, while forged or awakened sweeps use sweepBase times
     * the attack multiplier.
     */
    public float minimumDamage(LivingEntity target) { if(!isSweep()) return 0F;
        return !isForged()&&!isAwakened() ? minimumDamage() : sweepBase(target)
                *damageMultiplier(); }

    /**
     * Non-sweeps get 0. Awakened sweeps take panelDamage unscaled, and other sweeps scale it by
     * the attack multiplier.
     */
    public float minimumDamage() {
        return !isSweep() ? 0F
                : context.panelDamage * (isAwakened() ? 1F : context.multiplier);
    }
}
