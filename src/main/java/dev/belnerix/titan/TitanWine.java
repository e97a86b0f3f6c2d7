/*
 * Finds the highest forge tier among the thyrsus stacks a player carries, and builds effects with
 * exactly the requested duration and amplifier, marked through HebeEffectState.
 */
package dev.belnerix.titan;

import dev.belnerix.ModEffects;
import dev.belnerix.ModItems;
import dev.belnerix.hebe.HebeEffectState;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TitanWine {
    public static int level(LivingEntity e) {
        if (!(e instanceof Player p)) return 0;
        int best = 0;
        // Scans the inventory list f_35974_ and then the offhand; non-players and players with no
        // thyrsus get 0.
        for (ItemStack stack : p.m_150109_().f_35974_) if (stack.m_150930_(ModItems.THYRSUS.get())) best = Math.max(best, TitanForgeLevel.level(stack));
        if (p.m_21206_().m_150930_(ModItems.THYRSUS.get())) best = Math.max(best, TitanForgeLevel.level(p.m_21206_()));
        return best;
    }
    public static MobEffectInstance exact(MobEffect type, int ticks, int amp) {
        // Every effect except DIONYSIAN_DREAM shows particles, none are ambient, and all show an
        // icon.
        MobEffectInstance e = new MobEffectInstance(type, ticks, amp, false, type != ModEffects.DIONYSIAN_DREAM.get(), true);
        ((HebeEffectState) e).hebe$mark();
        ((HebeEffectState) e).hebe$fixLevel();
        return e;
    }
    public static void give(LivingEntity target, MobEffect type, int ticks, int amp) { target.m_7292_(exact(type, ticks, amp)); }
    private TitanWine() {}
}
