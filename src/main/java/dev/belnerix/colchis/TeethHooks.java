/*
 * Lets a Spartos cancel damage after it is applied: nonpositive amounts and client-side calls pass
 * through unchanged, and an accepted block returns zero.
 */
package dev.belnerix.colchis;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class TeethHooks {
    private TeethHooks() { }

    public static float afterHurt(LivingEntity target, DamageSource source, float amount) {
        if (amount <= 0.0F || target.m_9236_().f_46443_) return amount;
        if (target instanceof Spartos warrior && warrior.block(source, amount)) return 0.0F;
        return amount;
    }
}
