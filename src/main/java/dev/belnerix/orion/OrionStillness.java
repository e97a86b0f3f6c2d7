/*
 * Keeps a per-level registry of Orion entities that are in finale stage 1 and uses it to slow
 * living entities near them. track adds or removes an Orion by UUID whenever its stage or
 * m_213877_() state is reported. affected reads that registry, pruning dead or out-of-stage
 * entries as it scans. movement then scales a requested self-move through affected. Every registry
 * access holds the SOURCES lock, and unloading a level drops its whole entry.
 */
package dev.belnerix.orion;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Stillness field around Orion during the first finale stage, tracked per level. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class OrionStillness {
	public static final double RADIUS = 32.0;
	public static final double SPEED_FACTOR = 0.20;
	/**
	 * Level keys are weak, and Orions are held through WeakReference, so the registry alone keeps
	 * neither alive. The inner HashMaps are unsynchronized and are only touched inside
	 * synchronized (SOURCES) blocks, which also make get-then-remove and computeIfAbsent-then-put
	 * atomic.
	 */
	private static final Map<Level, Map<UUID, WeakReference<OrionEntity>>> SOURCES =
			Collections.synchronizedMap(new WeakHashMap<>());
	private OrionStillness() {}

	public static void track(OrionEntity orion) {
		synchronized (SOURCES) {
			if (orion.finaleStage() == 1 && !orion.m_213877_()) SOURCES.computeIfAbsent(orion.m_9236_(), l -> new HashMap<>())
					.put(orion.m_20148_(), new WeakReference<>(orion));
			else {
				// Removal also deletes an emptied level map, so affected can return early on a
				// null lookup.
				Map<UUID, WeakReference<OrionEntity>> level = SOURCES.get(orion.m_9236_());
				if (level != null) {
					level.remove(orion.m_20148_());
					if (level.isEmpty()) SOURCES.remove(orion.m_9236_());
				}
			}
		}
	}

	public static boolean affected(Entity entity) {
		if (!(entity instanceof LivingEntity living) || !living.m_6084_()
				|| entity.m_213877_() || entity.m_5833_() || entity instanceof OrionEntity) return false;
		synchronized (SOURCES) {
			Map<UUID, WeakReference<OrionEntity>> level = SOURCES.get(entity.m_9236_());
			if (level == null) return false;
			boolean inside = false;
			for (var iterator = level.values().iterator(); iterator.hasNext();) {
				OrionEntity orion = iterator.next().get();
				// The loop never breaks on a hit, so every stale entry is pruned in one pass.
				// Distance is tested against RADIUS*RADIUS, which is 1024.
				if (orion == null || orion.m_213877_() || !orion.m_6084_() || orion.m_9236_() != entity.m_9236_()
						|| orion.finaleStage() != 1) iterator.remove();
				else if (entity.m_20280_(orion) <= RADIUS * RADIUS) inside = true;
			}
			if (level.isEmpty()) SOURCES.remove(entity.m_9236_());
			return inside;
		}
	}

	public static Vec3 movement(Entity entity, MoverType type, Vec3 requested) {
		// Only MoverType.SELF moves of entities other than ServerPlayer are changed, and only
		// while affected holds.
		if (type != MoverType.SELF || entity instanceof ServerPlayer || !affected(entity)) return requested;
		// On the client side only entities for which m_6109_() is true are scaled. On the server,
		// entities whose m_6688_() is a Player keep their requested move.
		if (entity.m_9236_().f_46443_ && !entity.m_6109_()) return requested;
		if (!entity.m_9236_().f_46443_ && entity.m_6688_() instanceof Player) return requested;
		LivingEntity living = (LivingEntity) entity;
		boolean airborne = entity.m_20068_() || entity.m_20069_() || entity.m_20077_()
				|| living.m_21255_() || entity instanceof Player player && player.m_150110_().f_35935_;
		// x and z always get SPEED_FACTOR. y gets SPEED_FACTOR only when one of the airborne
		// checks holds, and 1.0 otherwise.
		return requested.m_82542_(SPEED_FACTOR, airborne ? SPEED_FACTOR : 1.0, SPEED_FACTOR);
	}

	@SubscribeEvent public static void unload(LevelEvent.Unload event) {
		synchronized (SOURCES) {
			SOURCES.remove(event.getLevel());
		}
	}
}
