package dev.belnerix.combat;

import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.bosscore.BossDamagePolicy;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/** Weapons, and only verified weapon paths, that may carry a minimum damage floor. */
public final class MinimumDamageWeapons {
    /** Player-caused verified EX hits, sweep spears, true-shot Artemis arrows and absolute Ares strikes. */
    public static boolean hasFloor(DamageSource source) {
        // Only player-attributed sources can have a floor, whatever the weapon.
        if (!(source.m_7639_() instanceof Player)) return false;
        return BossDamagePolicy.verifiedEx(source)
            || source instanceof SpearDamageSource spear && spear.isSweep()
            || source instanceof ArtemisArrowDamageSource arrow && arrow.isTrueShot()
            || source instanceof AresDamageSource ares && ares.absolute() > 0.0F;
    }

    /** Larger of 20 percent of target maximum and 50 percent of attacker maximum; malformed input fails closed. */
    public static float exFloor(float targetMax, float attackerMax) {
        // NaN, infinite, zero or negative maximums give 0, meaning no floor.
        if (!Float.isFinite(targetMax) || !Float.isFinite(attackerMax)
            || targetMax <= 0.0F || attackerMax <= 0.0F) {
            return 0.0F;
        }
        // For example, targetMax 500 and attackerMax 40 give max(100, 20) = 100.
        return Math.max(targetMax * 0.20F, attackerMax * 0.50F);
    }

    private MinimumDamageWeapons() {}
}
