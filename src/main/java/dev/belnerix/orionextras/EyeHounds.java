/*
 * Runs server-side homing shots per level. fire places five shots in a ring around a hostile Mob.
 * Each level tick then steers every shot toward its target, clips it against blocks and resolves a
 * hit, a wall impact or a dispersal. The five shots of one fire share a Batch, whose ready tick
 * lets only one of them strike per 11-tick window. Every state change is broadcast through
 * OrionNetwork: mode 0 on spawn or re-tracking, 1 at a hit or wall, 2 at dispersal, and 3 for
 * movement or holding.
 */
package dev.belnerix.orionextras;

import dev.belnerix.ModItems;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.hermes.HermesPowers;
import dev.belnerix.orion.OrionBallistics;
import dev.belnerix.orion.OrionNetwork;
import dev.belnerix.orion.OrionTuning;
import dev.belnerix.relics.RelicSecondarySource;
import dev.belnerix.titan.TitanMoon;
import dev.belnerix.titan.TitanRelics;
import dev.belnerix.twins.TwinsRelicDamage;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bounded homing hounds: five shots circle a hostile mob, then strike it one at a time per batch. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class EyeHounds {
	/**
	 * Damage is charged to the player as both direct and causing entity. m_7270_ reports the
	 * shot's start position for that tick.
	 */
	public static final class Source extends DamageSource implements RelicSecondarySource {
		private final Vec3 incoming;
		public final boolean airborne;
		public Source(ServerPlayer player, Vec3 incoming, boolean airborne) {
			super(ModDamageSources.holder(player.m_9236_(), OrionBallistics.DAMAGE), player, player);
			this.incoming = incoming;
			this.airborne = airborne;
		}
		@Override public RelicSecondarySource.Kind relicKind() { return RelicSecondarySource.Kind.EYE_HOUND; }
		@Override public boolean m_269014_() { return true; }
		@Override public Vec3 m_7270_() { return incoming; }
	}
	public static final class Shot {
		/**
		 * position, velocity and age are mutable; only tick changes them.
		 */
		public final long id; public final UUID owner, target; public Vec3 position, velocity; public int age;
		public final int titan; public final Batch batch; public final boolean airborne;
		Shot(long id, ServerPlayer owner, LivingEntity target, Vec3 position, Vec3 velocity,
				Batch batch, boolean airborne, int titan) { this.titan = titan;
			this.id = id; this.owner = owner.m_20148_(); this.target = target.m_20148_();
			this.position = position; this.velocity = velocity; this.batch = batch; this.airborne = airborne; }
		OrionNetwork.Event event(ServerLevel level, int mode, Vec3 at, Vec3 motion) {
			return new OrionNetwork.Event(level.m_46472_().m_135782_(), mode, id, owner, level.m_46467_(),
					at, motion, OrionTuning.Skill.VOLLEY.ordinal(), age);
		}
	}
	/**
	 * One instance is shared by the five shots of a fire call and holds the game time before which
	 * none of them may strike.
	 */
	private static final class Batch { long ready; }
	private static final Map<ServerLevel, List<Shot>> FLIGHTS = new IdentityHashMap<>();
	/**
	 * Decremented before use, so shot ids run -1, -2 and so on until stop resets the counter.
	 */
	private static long next;
	public static final double SPEED = 0.65;
	/**
	 * Diagnostic counters that only grow; stop does not reset them.
	 */
	public static long fired, contacts, accepted, blocked, dispersed;

	public static int active() { return FLIGHTS.values().stream().mapToInt(List::size).sum(); }
	public static List<Shot> shots(ServerLevel level) { return List.copyOf(FLIGHTS.getOrDefault(level, List.of())); }
	/**
	 * 5 percent of m_21233_(): a value of 200 gives 10 damage.
	 */
	public static float raw(LivingEntity target) { return target.m_21233_() * 0.05F; }

	public static boolean fire(ServerPlayer player, LivingEntity target) {
		return fire(player, target, HermesPowers.penalizedFlight(player));
	}

	public static boolean fire(ServerPlayer player, LivingEntity target, boolean airborne) {
		return fire(player, target, airborne,
				TitanRelics.level(player, ModItems.MOON_CHASING_EYE.get()));
	}

	public static boolean fire(ServerPlayer player, LivingEntity target, boolean airborne, int titan) {
		// The target's m_21233_() must be finite and positive, because raw derives damage from it.
		if (!(target instanceof Mob mob) || !TwinsRelicDamage.hostile(player, mob) || target.m_9236_() != player.m_9236_()
				|| !Float.isFinite(target.m_21233_()) || target.m_21233_() <= 0.0F) return false;
		ServerLevel level = player.m_284548_();
		List<Shot> flights = FLIGHTS.computeIfAbsent(level, key -> new ArrayList<>());
		// All five shots are added or none: with 124 already flying, 124+5=129 exceeds 128 and
		// fire returns false.
		if (flights.size() + 5 > OrionTuning.MAX_SHOTS) return false;
		Batch batch = new Batch(); batch.ready = level.m_46467_() + 11L;
		Vec3 center = target.m_20191_().m_82399_();
		// Angles step by 72 degrees at a radius of 3. Even counts sit 1.2 above the center and odd
		// counts 1.55. Each start direction (-sin a, 0.15, cos a) is horizontally perpendicular to
		// its offset (cos a, sin a).
		for (int count = 0; count < 5; ++count) {
			double angle = count * Math.PI * 2.0 / 5.0;
			Vec3 source = center.m_82520_(Math.cos(angle) * 3.0, 1.2 + count % 2 * .35, Math.sin(angle) * 3.0);
			Vec3 initial = new Vec3(-Math.sin(angle), .15, Math.cos(angle)).m_82541_().m_82490_(SPEED);
			Shot shot = new Shot(--next, player, target, source, initial, batch, airborne, titan); flights.add(shot); ++fired;
			OrionNetwork.send(level, shot.event(level, 0, source, initial));
		}
		return true;
	}

	private static void end(ServerLevel level, Shot shot, int mode, Vec3 at) {
		// When m_82556_() is at most 1e-8 the event carries (0, 1, 0), so a near-zero velocity is
		// never normalized.
		OrionNetwork.send(level, shot.event(level, mode, at, shot.velocity.m_82556_() > 1e-8
				? shot.velocity.m_82541_().m_82490_(-1.0) : new Vec3(0, 1, 0)));
	}

	@SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
		List<Shot> flights = FLIGHTS.get(level); if (flights == null) return;
		for (var iterator = flights.iterator(); iterator.hasNext();) {
			Shot shot = iterator.next();
			ServerPlayer player = level.m_7654_().m_6846_().m_11259_(shot.owner);
			Entity current = level.m_8791_(shot.target);
			// Disperses when the owner is missing, dead or elsewhere, or when the target is no
			// longer a hostile Mob. It also disperses when m_46805_ fails at the position or age
			// reaches 100; age is tested before increment, so checks at ages 0 to 99 pass.
			if (player == null || player.m_9236_() != level || !player.m_6084_()
					|| !(current instanceof Mob target) || !TwinsRelicDamage.hostile(player, target)
					|| shot.age++ >= 100 || !level.m_46805_(BlockPos.m_274446_(shot.position))) {
				end(level, shot, 2, shot.position); iterator.remove(); ++dispersed; continue;
			}
			shot.velocity = OrionBallistics.homing(shot.position, shot.velocity,
					target.m_20191_().m_82399_(), SPEED);
			Vec3 start = shot.position, end = start.m_82549_(shot.velocity);
			boolean loaded = true;
			// If m_82553_() returns 0.65, samples is ceil(1.3)=2, and fractions 0, 0.5 and 1 of
			// the step are checked.
			int samples = Math.max(1, (int) Math.ceil(shot.velocity.m_82553_() * 2));
			for (int step = 0; step <= samples; ++step)
				if (!level.m_46805_(BlockPos.m_274446_(start.m_165921_(end, step / (double) samples)))) {
					loaded = false; break;
				}
			if (!loaded) {
				end(level, shot, 2, start); iterator.remove(); ++dispersed; continue;
			}
			BlockHitResult wall = level.m_45547_(new ClipContext(start, end,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
			Optional<Vec3> contact = OrionBallistics.contact(target, start, end);
			// A missed clip counts as infinitely far, so any contact wins. Otherwise the contact
			// must be strictly nearer than the wall.
			double wallDistance = wall.m_6662_() == HitResult.Type.MISS
					? Double.POSITIVE_INFINITY : start.m_82557_(wall.m_82450_());
			if (contact.isPresent() && start.m_82557_(contact.get()) < wallDistance) {
				// Only one shot of a batch may strike until the batch's next ready tick.
				if (level.m_46467_() < shot.batch.ready) {
					// Before the batch is ready, a shot that reaches its target holds at start
					// without moving and sends a mode 3 event with almost no motion.
					Vec3 direction = shot.velocity.m_82556_() > 1e-8 ? shot.velocity.m_82541_() : new Vec3(0, 0, 1);
					OrionNetwork.send(level, shot.event(level, 3, start, direction.m_82490_(.001))); continue;
				}
				// A hit counts as accepted only if m_21223_() or m_6103_() actually dropped.
				float old = target.m_21223_(), oldAbsorption = target.m_6103_();
				float amount = raw(target); ++contacts;
				boolean hit = Float.isFinite(amount) && amount > 0 && target.m_6469_(
						new Source(player, start, shot.airborne), amount);
				if (hit && (target.m_21223_() < old || target.m_6103_() < oldAbsorption)) {
					++accepted; TitanMoon.suppress(target, shot.titan); }
				// The ready tick resets whether or not damage landed, so the batch's remaining
				// shots wait another 11 ticks.
				shot.batch.ready = level.m_46467_() + 11L;
				end(level, shot, 1, contact.get()); iterator.remove(); continue;
			}
			if (wall.m_6662_() != HitResult.Type.MISS) { ++blocked; end(level, shot, 1, wall.m_82450_()); iterator.remove(); continue; }
			// Only an unobstructed, non-hitting shot advances to end.
			shot.position = end; OrionNetwork.send(level, shot.event(level, 3, end, shot.velocity));
		}
		// Empty lists are removed so that tick returns early for idle levels.
		if (flights.isEmpty()) FLIGHTS.remove(level);
	}

	/**
	 * When a viewer starts tracking a player, it receives mode 0 events for that player's shots at
	 * their current position and velocity, so in-flight shots appear for new viewers.
	 */
	@SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof Player owner)
			for (Shot shot : shots(viewer.m_284548_()))
				if (shot.owner.equals(owner.m_20148_()))
					OrionNetwork.send(viewer, shot.event(viewer.m_284548_(), 0, shot.position, shot.velocity));
	}
	@SubscribeEvent public static void unload(LevelEvent.Unload event) { if (event.getLevel() instanceof ServerLevel level) FLIGHTS.remove(level); }
	@SubscribeEvent public static void stop(ServerStoppingEvent event) { FLIGHTS.clear(); next = 0; }
	private EyeHounds() {}
}
