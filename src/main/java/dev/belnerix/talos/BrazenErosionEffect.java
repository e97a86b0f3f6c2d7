/*
 * A harmful effect that, server-side, removes itself from any target that `ExProtectionRules` says
 * has shared protection.
 */
package dev.belnerix.talos;

import dev.belnerix.combat.ExProtectionRules;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class BrazenErosionEffect extends MobEffect {
    public BrazenErosionEffect() {
        super(MobEffectCategory.HARMFUL, 0xB3522F);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returning true runs the tick every game tick, so removal follows on the first tick the
        // protection holds.
        return true;
    }

    @Override
    public void m_6742_(LivingEntity target, int amplifier) {
        if (!target.m_9236_().f_46443_ && ExProtectionRules.hasSharedProtection(target)) {
            target.m_21195_(this);
        }
    }
}
