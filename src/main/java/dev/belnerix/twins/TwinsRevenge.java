/*
 * Applies the Revenge effect to AloEntity victims. While the effect is active (alive, effect
 * present, not denied by AresSystem), ordinary damage is halved and a lethal hit is cancelled on
 * an 80% roll. Sources marked by higher skip both, and rollTrue is a separate 50% roll.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.ares.AresSystem;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.kyknoscombat.api.DamagePolicySource;
import dev.belnerix.protection.GuardLife;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

/**
 * Revenge effect hooks for Alo. Every query re-reads the active mob effect
 * and whether ARES denies it.
 */
public final class TwinsRevenge {
    public static long rolls;
    public static long converted;
    public static long lethalRolls;
    public static long lethalImmune;

    public static boolean active(AloEntity alo) {
        return alo.m_6084_()
                && alo.m_21023_(TwinsModule.REVENGE.get())
                && !AresSystem.denied(alo, TwinsModule.REVENGE.get());
    }

    /** One 50% conversion roll; false without rolling while inactive. */
    public static boolean rollTrue(AloEntity alo) {
        if (!active(alo)) return false;
        rolls++;
        boolean value = alo.m_217043_().m_188501_() < .5F;
        if (value) converted++;
        return value;
    }

    /**
     * && binds tighter than ||, so the last operand is policy source and bypassDefense together.
     * Any one of the four kinds counts.
     */
    public static boolean higher(DamageSource source, LivingEntity victim) {
        return source.m_276093_(DamageTypes.f_286979_)
                || (source instanceof AresDamageSource artifact && artifact.absolute() > 0)
                || (source instanceof ArtemisArrowDamageSource arrow && arrow.isTrueShot())
                || source instanceof DamagePolicySource policy
                && policy.kyknosDamagePolicy(victim).bypassDefense();
    }

    /**
     * Sources of TwinsDamage with trueDamage also pass whole. A spear keeps at least its
     * minimumDamage but never more than the amount: 10 with minimum 7 gives 7, and with minimum 12
     * gives 10.
     */
    public static float reduce(LivingEntity victim, DamageSource source, float amount) {
        if (!(victim instanceof AloEntity alo) || !active(alo) || amount <= 0
                || higher(source, victim)
                || (source instanceof TwinsDamage.Source own && own.trueDamage)) return amount;
        float result = amount * .5F;
        if (source instanceof SpearDamageSource spear)
            result = Math.max(result, Math.min(amount, spear.minimumDamage()));
        return result;
    }

    /**
     * Rolls only when fatalAmount reaches the current GuardLife health. On the 80% branch m_7911_
     * receives lethalHeadroom and the hit becomes 0; otherwise the fatal amount passes.
     */
    public static float lethal(LivingEntity victim, DamageSource source,
            float fatalAmount, float lethalHeadroom) {
        if (!(victim instanceof AloEntity alo) || !active(alo) || fatalAmount <= 0
                || fatalAmount < GuardLife.health(alo)
                || higher(source, victim)) return fatalAmount;
        lethalRolls++;
        if (alo.m_217043_().m_188501_() < .8F) {
            lethalImmune++;
            alo.m_7911_(lethalHeadroom);
            return 0;
        }
        return fatalAmount;
    }
}
