/*
 * Runs on each server tick for every Kyknos boss to keep tracking clients informed. It resends the
 * combat flag whenever it changes, and otherwise every 10 ticks, and sends one rage cue per rage
 * serial shortly before that rage ends. Per-boss progress lives in a weak map keyed by the boss.
 */
package dev.belnerix.media;

import dev.belnerix.kyknoscombat.KyknosFighter;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class MediaServer {

	public static final int RAGE_LEAD_TICKS = 16;
	private static final Map<KyknosFighter, Entry> STATES = new WeakHashMap<>();
	public static long rageCues;
	public static long statePackets;

	private static final class Entry {
		/**
		 * rage -1 means no serial has been cued yet. combat starts as null so the first tick
		 * always sends.
		 */
		int rage = -1;
		int generation;
		Boolean combat;
		long sent = -100;
	}

	public static boolean fighting(KyknosFighter boss) {
		LivingEntity target = boss.m_5448_();
		return boss.m_6084_() && !boss.m_213877_() && !boss.openingProtected()
				&& target != null && target.m_6084_() && target.m_9236_() == boss.m_9236_()
				&& !target.m_5833_()
				&& (!(target instanceof Player player) || !player.m_7500_());
	}

	@SubscribeEvent
	public static void tick(LivingEvent.LivingTickEvent event) {
		if (!(event.getEntity() instanceof KyknosFighter boss) || boss.m_9236_().f_46443_) {
			return;
		}
		Entry state = STATES.computeIfAbsent(boss, value -> new Entry());
		long now = boss.m_9236_().m_46467_();
		boolean combat = fighting(boss);
		if (state.combat == null || state.combat != combat || now - state.sent >= 10) {
			state.combat = combat;
			state.sent = now;
			MediaNetwork.state(boss, combat);
			statePackets++;
		}
		// Clearing the cued serial while phase 1 is held back lets the same serial cue again once
		// the hold lifts.
		if (boss.rage.phase() == 1 && (boss.presentationProtected() || boss.stages.lowPending())) {
			state.rage = -1;
		}
		// The cue falls due RAGE_LEAD_TICKS before the rage ends: a rage started at 1000 with
		// duration 60 is due from tick 1044, and durations under 16 are due at once.
		if (!boss.m_6084_() || boss.m_213877_() || boss.presentationProtected()
				|| boss.stages.lowPending() || boss.rage.phase() != 1
				|| now - boss.rage.started() < Math.max(0, boss.rage.duration() - RAGE_LEAD_TICKS)
				|| state.rage == boss.rage.serial()) {
			return;
		}
		state.rage = boss.rage.serial();
		// Rage serial in the high 32 bits, per-boss cue counter in the low 32 bits.
		MediaNetwork.cue(boss, 1, ((long) state.rage << 32) | (++state.generation & 0xffff_ffffL));
		rageCues++;
	}

	private MediaServer() {
	}
}
