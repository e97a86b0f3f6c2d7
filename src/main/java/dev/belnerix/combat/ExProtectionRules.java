/*
 * Turns protection states into damage numbers. incomingMultiplier and multiplier scale damage by
 * its source, cap limits a single hit to a share of maximum health, and healthFloor with
 * limitToHealthFloor keeps a protected player's health from dropping under that share. Shared
 * protection, through CombatEvents.isHolding or an active Omphalos, drives most branches, and
 * PegasusBond.deferOmphalos bypasses them.
 */
package dev.belnerix.combat;

import dev.belnerix.artifact.Artifacts;
import dev.belnerix.heracles.HeraclesCopperBurst;
import dev.belnerix.mirror.rite.RiteRules;
import dev.belnerix.pegasus.PegasusBond;
import dev.belnerix.protection.GuardLife;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Damage multipliers, caps and health floor for Ex protection. */
public final class ExProtectionRules {
    public static final float MAX_HEALTH_DAMAGE_RATIO = 0.20F;
    public static final float NORMAL_DAMAGE_MULTIPLIER = 0.20F;
    public static final float FALL_DAMAGE_MULTIPLIER = 0.01F;
    public static final int HIT_PROTECTION_TICKS = 40;
    private ExProtectionRules() {}

    public static float healthFloor(LivingEntity target) {
        if (target.m_9236_() == null || target.m_9236_().f_46443_ || !(target instanceof Player player)
                || player.m_150109_() == null || !hasSharedProtection(player)) return 0;
        // Zero means there is no floor; otherwise the floor is 20% of m_21233_, so a maximum of 20
        // gives a floor of 4.
        float maximum = target.m_21233_(); return Float.isFinite(maximum) && maximum > 0 ? maximum * MAX_HEALTH_DAMAGE_RATIO : 0;
    }

    public static float limitToHealthFloor(LivingEntity target, float amount) {
        // Under a floor, non-finite amounts become 0 and finite ones are clamped to what health
        // can lose above it, so health 10, floor 4 and amount 9 give 6.
        float floor = healthFloor(target); if (floor <= 0) return amount; if (!Float.isFinite(amount)) return 0;
        return Math.min(Math.max(0, amount), Math.max(0, GuardLife.health(target) - floor));
    }

    public static boolean hasSharedProtection(LivingEntity target) {
        return CombatEvents.isHolding(target) || target instanceof Player player && Artifacts.OMPHALOS.isActive(player);
    }

    public static boolean protectsNormalDamage(LivingEntity target) { return RiteRules.active(target) || hasSharedProtection(target); }

    public static float incomingMultiplier(LivingEntity target, DamageSource source) {
        // Checks run in order and the first match wins: shared protection zeroes f_268724_ and
        // f_268745_-tagged damage before the Pegasus and rite branches are tried.
        if (hasSharedProtection(target) && (source.m_276093_(DamageTypes.f_268724_) || source.m_269533_(DamageTypeTags.f_268745_))) return 0;
        if (PegasusBond.deferOmphalos(target)) return CombatEvents.isHolding(target) && (source.m_276093_(DamageTypes.f_268724_) || source.m_269533_(DamageTypeTags.f_268745_)) ? 0 : 1;
        if (RiteRules.active(target) && !source.m_276093_(DamageTypes.f_286979_)) {
            if (CombatEvents.isHolding(target) && (source.m_276093_(DamageTypes.f_268724_) || source.m_269533_(DamageTypeTags.f_268745_))) return 0;
            // Rite damage is scaled by one minus the rite's shared reduction, so a reduction of
            // 0.3 yields 0.7.
            return (float)(1.0 - RiteRules.reduction(target, "shared", 0));
        }
        return CombatEvents.isHolding(target) ? multiplier(source) : source.m_276093_(DamageTypes.f_286979_) ? 1 : NORMAL_DAMAGE_MULTIPLIER;
    }

    public static float multiplier(DamageSource source) {
        // f_286979_ is checked first, so it passes at full strength even if it also matches a
        // later test; f_268549_-tagged damage keeps one hundredth, so 50 becomes 0.5.
        if (source.m_276093_(DamageTypes.f_286979_)) return 1.0F;
        if (source.m_276093_(DamageTypes.f_268724_) || source.m_269533_(DamageTypeTags.f_268745_)) return 0.0F;
        if (source.m_269533_(DamageTypeTags.f_268549_)) return FALL_DAMAGE_MULTIPLIER;
        return NORMAL_DAMAGE_MULTIPLIER;
    }

    public static float cap(LivingEntity target, DamageSource source, float amount) {
        if (PegasusBond.deferOmphalos(target)) return amount;
        // Under shared protection a single hit is capped at 20% of m_21233_ (30 against a maximum
        // of 40 becomes 8), unless the source is f_286979_ or HeraclesCopperBurst marks it
        // uncapped; the floor applies either way.
        float capped = hasSharedProtection(target) && !source.m_276093_(DamageTypes.f_286979_) && !HeraclesCopperBurst.uncapped(source)
                ? Math.min(amount, target.m_21233_() * MAX_HEALTH_DAMAGE_RATIO) : amount;
        return limitToHealthFloor(target, capped);
    }
}
