/*
 * Keeps the MobEffects.f_19619_ effect off bosses in two ways: the Applicable listener refuses new
 * applications, and the tick listener removes any instance already present.
 */
package dev.belnerix.bosscore;

import dev.belnerix.combat.ExAfflictions;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class BossEffects {
	/**
	 * At LOWEST priority this listener runs after the others, so its DENY overrides any result
	 * they set.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void applicable(MobEffectEvent.Applicable event) {
		if (BossRegistry.isBoss(event.getEntity())
			&& event.getEffectInstance().m_19544_() == MobEffects.f_19619_)
			event.setResult(Event.Result.DENY);
	}

	@SubscribeEvent
	public static void tick(LivingEvent.LivingTickEvent event) {
		LivingEntity target = event.getEntity();
		if (target.m_9236_().f_46443_ || !BossRegistry.isBoss(target)
			|| !target.m_21023_(MobEffects.f_19619_)) return;
		ExAfflictions.removeNegative(target, MobEffects.f_19619_);
	}

	private BossEffects() {}
}
