/*
 * Counts the distance a player walks on the ground while wearing one specific boots item, and
 * awakens the boots into Hermes boots once the persisted progress becomes eligible. `moved`
 * filters each movement report and caps how much travel each game tick may add. It then adds the
 * accepted distance to per-player progress held in `HermesTravelData`, along with the biome
 * underfoot. A `WeakHashMap` of per-player windows holds the tick budget and a block-until tick.
 * The event handlers set that block on teleports, knockback and dimension changes, and drop the
 * windows on respawn clones, logout and server stop.
 */
package dev.belnerix.hermes;

import dev.belnerix.coeus.CoeusHistory;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Accrues grounded footsteps in leather boots toward awakening them into Hermes boots. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class HermesTravel {

	/**
	 * Short-lived per-player state that is never saved; the weak keys let a window go once its
	 * player object is unreachable.
	 */
	private static final Map<ServerPlayer, Window> WINDOWS = new WeakHashMap<>();

	/**
	 * Tracks which game tick the budget belongs to, how much distance that tick has already
	 * accepted, and the last tick on which movement is ignored.
	 */
	private static final class Window {
		long tick = Long.MIN_VALUE;
		double used;
		long blockedUntil = Long.MIN_VALUE;
	}

	/** Counts horizontal travel, capped per tick by the player's movement speed. */
	public static void moved(ServerPlayer p, double dx, double dy, double dz) {
		// Only counts a living player who passes each of these state checks, is on the ground, and
		// has the required boots item in the feet slot.
		if (!p.m_6084_() || p.m_5833_() || p.m_21255_()
				|| p.m_20159_() || p.m_150110_().f_35935_ || p.m_6069_() || p.m_5803_()
				|| !p.m_20096_() || !p.m_6844_(EquipmentSlot.FEET).m_150930_(Items.f_42463_))
			return;
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return;
		double horizontal = Math.hypot(dx, dz);
		// Drops tiny moves and large vertical jumps; the vertical limit is at least 1.25, or the
		// player's value plus .25 if that is larger.
		if (horizontal <= 1e-7 || Math.abs(dy) > Math.max(1.25, p.m_274421_() + .25))
			return;
		long now = p.m_284548_().m_46467_();
		Window w = WINDOWS.computeIfAbsent(p, ignored -> new Window());
		// The check is inclusive: `interrupt(p, 1)` at tick 100 sets the block to 101, so moves on
		// ticks 100 and 101 are both ignored.
		if (w.blockedUntil >= now) return;
		// The budget resets on the first move of each new tick, so several small moves within one
		// tick share one cap.
		if (w.tick != now) { w.tick = now; w.used = 0D; }
		// The cap is the attribute value times 16, floored at .8; for example, a value of .1 gives
		// 1.6 blocks per tick.
		double perTickCap = Math.max(.8, p.m_21133_(Attributes.f_22279_) * 16D);
		// A move that would push the tick's total over the cap is rejected whole, not clipped.
		// Rejected moves also leave `used` unchanged.
		if (!Double.isFinite(perTickCap) || horizontal + w.used > perTickCap
				|| p.f_19864_ || p.m_20184_().m_165924_() > perTickCap)
			return;
		w.used += horizontal;

		HermesTravelData data = HermesTravelData.get(p.f_8924_);
		HermesTravelData.Progress pr = data.getOrCreate(p.m_20148_());
		// After awakening, progress stops growing, so the boots cannot be awakened twice.
		if (pr.awakened) return;
		// Compensated (Kahan) summation keeps long distances precise.
		double adjusted = horizontal - pr.compensation;
		double sum = pr.distance + adjusted;
		// The compensation holds the low-order bits lost when the sum was rounded; the next step
		// subtracts them back out.
		pr.compensation = (sum - pr.distance) - adjusted;
		pr.distance = sum;
		p.m_284548_().m_204166_(p.m_20183_()).m_203543_()
				.ifPresent(b -> pr.biomes.add(b.m_135782_()));
		// Flags the saved data as changed so the new distance and biome are written out.
		data.m_77762_();
		if (pr.eligible()) awaken(p, data, pr);
	}

	private static void awaken(ServerPlayer p, HermesTravelData data, HermesTravelData.Progress pr) {
		ItemStack stack = p.m_6844_(EquipmentSlot.FEET);
		// Rechecks the feet slot and eligibility, because this method changes the stack and must
		// act only on the expected boots.
		if (!stack.m_150930_(Items.f_42463_) || !pr.eligible()) return;
		var result = HermesBootsItem.transfigure(stack);
		// The flag is set before the new stack is equipped and saved, so progress ends up marked
		// awakened together with the swap.
		pr.awakened = true;
		p.m_8061_(EquipmentSlot.FEET, result);
		data.m_77762_();
		CoeusHistory.acquired(p, result, "hermes_journey",
				CoeusHistory.receipt("hermes_journey", p.m_20148_(), "awakening"));
		p.m_150109_().m_6596_();
		p.f_36096_.m_38946_();
		ServerLevel level = p.m_284548_();
		level.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + .18D, p.m_20189_(), 12, .35D, .10D, .35D, .012D);
		level.m_8767_(ParticleTypes.f_123796_, p.m_20185_(), p.m_20186_() + .12D, p.m_20189_(), 5, .30D, .05D, .30D, .015D);
		level.m_5594_(null, p.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, .65F, 1.35F);
		p.m_5661_(Component.m_237115_("message.belnerix.hermes.awakened")
				.m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xD6B677))), false);
	}

	private static void interrupt(ServerPlayer p, int ticks) {
		Window w = WINDOWS.computeIfAbsent(p, ignored -> new Window());
		// `Math.max` keeps the longer block. For example, knockback (+10 ticks) followed by a
		// teleport (+1) on the same tick still blocks for 10 ticks.
		w.blockedUntil = Math.max(w.blockedUntil, p.m_284548_().m_46467_() + ticks);
	}

	@SubscribeEvent public static void teleport(EntityTeleportEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) interrupt(p, 1);
	}

	@SubscribeEvent public static void knockback(LivingKnockBackEvent e) {
		// Only knockback with positive strength blocks counting, so cancelled or zero pushes do
		// not pause progress.
		if (e.getEntity() instanceof ServerPlayer p && e.getStrength() > 0F) interrupt(p, 10);
	}
	@SubscribeEvent public static void clone(PlayerEvent.Clone e) {
		// Removes the window of the player object being replaced; the new object starts with a
		// fresh window on its next move.
		if (e.getOriginal() instanceof ServerPlayer p) WINDOWS.remove(p);
	}
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) WINDOWS.remove(p);
	}
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) interrupt(p, 1);
	}
	@SubscribeEvent public static void stopped(ServerStoppedEvent e) {
		WINDOWS.clear();
	}
	private HermesTravel() {}
}
