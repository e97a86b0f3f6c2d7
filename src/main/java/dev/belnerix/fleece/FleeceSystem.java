package dev.belnerix.fleece;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Oath state lives in the player's persistent data, so it is copied to the clone and mirrored
 * again at login. The binding is released on logout and clone.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class FleeceSystem {
	/**
	 * Returns whether the Golden Fleece's healing is currently blocked by the oath.
	 *
	 * @param p the player to check (must not be null)
	 * @return true if the Medea's Broken Oath curse is still active
	 */
	public static boolean blocked(ServerPlayer p){return FleeceOath.remaining(p)>0;}

	/**
	 * Drives the Golden Fleece once per player per tick: oath countdown,
	 * shield regeneration, a curse provocation pulse once per second, and
	 * the regeneration effect.
	 *
	 * @param e the player-tick event for exactly one player
	 */
	@SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e){
		// Runs once per tick at END, server side, for living players only.
		if(e.phase!=TickEvent.Phase.END||!(e.player instanceof ServerPlayer p)||!p.m_6084_())return;
		var b=FleeceInventory.active(p);
		// The oath runs first so blocked() sees this tick's countdown when regeneration heals.
		FleeceOath.tick(p,b);
		if(b!=null){
			FleeceShield.tick(b);
			if(p.f_19797_%20==0)FleeceCurse.provoke(p);
		}
		// Runs without a binding too, so the refuge effect is removed at level 0.
		FleeceRegeneration.tick(p,b);
	}

	/**
	 * Releases any held Golden Fleece binding when a player logs out.
	 *
	 * @param e the logout event for exactly one player
	 */
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer p)FleeceInventory.release(p);}

	/**
	 * Carries the Golden Fleece oath state from the original player onto the
	 * cloned entity.
	 *
	 * @param e the clone event
	 */
	@SubscribeEvent public static void clone(PlayerEvent.Clone e){if(e.getOriginal() instanceof ServerPlayer p){FleeceInventory.release(p);e.getEntity().getPersistentData().m_128365_(FleeceOath.KEY,FleeceOath.data(p).m_6426_());}}

	/**
	 * Reapplies the Golden Fleece's visible oath effect when a player joins
	 * the server.
	 *
	 * @param e the login event for exactly one player
	 */
	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p){FleeceOath.reconcile(p);}}

	private FleeceSystem(){}
}
