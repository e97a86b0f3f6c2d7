/*
 * Simulates Orion's arrows on the server as plain position and velocity records, kept in one list
 * per level in SHOTS. fire creates either a single shot or a five-arrow volley that shares a
 * Batch, and broadcasts a launch event for each arrow. The level tick then advances every live
 * shot. It cancels a shot whose owner or target is no longer usable, checks that its path is
 * loaded, finds the nearest block or entity contact, and on an entity hit applies an
 * OrionDamageSource through OrionKnockback. end finishes a shot exactly once and notifies clients
 * and the owner, and ended shots are pruned after each pass. unload, stop and tracking keep the
 * map and client views in step with levels, the server and players who start watching the boss.
 */
package dev.belnerix.orion;

import dev.belnerix.combat.GuardianStealth;
import dev.belnerix.protection.GuardLife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public final class OrionBallistics {
  public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
      new ResourceLocation("belnerix", "orion_energy_arrow"));
  /**
   * Ticks a volley must wait after one of its arrows deals contact before any arrow of the same
   * batch may deal contact again.
   */
  public static final int HOUND_CONTACT_GAP = 11;

  /** Shared state of one volley: contact counts per target and the contact cadence. */
  public static final class Batch {
    public final long id;
    public final Map<UUID, Integer> contacts = new HashMap<>();
    /**
     * Game tick before which this batch may not deal contact. It starts at zero, so the first
     * contact is never held back.
     */
    private long nextContactTick;

    Batch(long id) {
      this.id = id;
    }
  }

  /**
   * Mutable state of one simulated arrow. previous and position bracket the latest step. distance
   * sums the length travelled, for the 96-block range of non-volley shots. ended makes end run
   * only once per shot.
   */
  public static final class Shot {
    public final long id;
    public final UUID owner;
    public final UUID target;
    public final ResourceKey<Level> dimension;
    public final Vec3 origin;
    public Vec3 previous;
    public Vec3 position;
    public Vec3 velocity;
    public final OrionTuning.Skill skill;
    public final long born;
    public final boolean bonus;
    public final Batch batch;
    public int age;
    public double distance;
    public boolean ended;

    Shot(long id, OrionEntity owner, Vec3 origin, Vec3 velocity, OrionTuning.Skill skill, UUID target, Batch batch) {
      this.id = id;
      this.owner = owner.m_20148_();
      this.target = target;
      this.dimension = owner.m_9236_().m_46472_();
      this.origin = origin;
      this.position = origin;
      this.previous = origin;
      this.velocity = velocity;
      this.skill = skill;
      this.born = owner.m_9236_().m_46467_();
      this.batch = batch;
      // Fixed at launch: only a QUICK shot fired while GuardLife reports the boss below half its
      // maximum health carries the bonus. It is passed on as OrionDamageSource's underdog flag.
      this.bonus = skill == OrionTuning.Skill.QUICK && GuardLife.health(owner) < owner.m_21233_() * 0.5F;
    }

    /**
     * Callers pass phase 0 at launch, 1 on impact, 2 when the shot ends without dealing damage,
     * and 3 for volley flight and hold updates.
     */
    OrionNetwork.Event event(int phase, long tick, Vec3 at, Vec3 vector) {
      return new OrionNetwork.Event(dimension.m_135782_(), phase, id, owner, tick,
          at, vector, skill.ordinal(), age);
    }
  }

  /** Homing step at the default speed of 6 blocks per tick. */
  public static Vec3 homing(Vec3 position, Vec3 velocity, Vec3 center) {
    return homing(position, velocity, center, 6.0D);
  }

  /** Deterministic slight curve whose final approach is an exact lock on the target. */
  public static Vec3 homing(Vec3 position, Vec3 velocity, Vec3 center, double speed) {
    Vec3 delta = center.m_82546_(position);
    double distance = delta.m_82553_();
    // Already at the center: a zero velocity is returned, so the next step stays in place.
    if (distance < 1.0E-8D) return Vec3.f_82478_;
    Vec3 desired = delta.m_82541_();
    // Within two steps of the center the arrow aims straight at it. Farther out it keeps 65% of
    // its heading and turns 35% toward the center. At speed 6, a target 20 blocks away gets the
    // blend and one 10 blocks away gets the direct line.
    Vec3 direction = distance <= speed * 2.0D ? desired :
        velocity.m_82541_().m_82490_(0.65D).m_82549_(desired.m_82490_(0.35D));
    // A heading opposite the target can cancel the blend to nearly zero, so the direct line is
    // used instead.
    if (direction.m_82556_() < 1.0E-8D) direction = desired;
    // The step length is capped at the remaining distance, so it never overshoots: 3 blocks away
    // at speed 6 gives a 3-block step.
    return direction.m_82541_().m_82490_(Math.min(speed, distance));
  }

  /** Exact visible-AABB contact only. Inflation is forgiveness and impact must be inside it. */
  public static Optional<Vec3> contact(LivingEntity target, Vec3 start, Vec3 end) {
    // The box grows by 0.08 on every side. A start point already inside counts as contact at the
    // start itself, otherwise the first crossing of the segment is used. tick repeats this test
    // inline.
    AABB box = target.m_20191_().m_82400_(0.08D);
    if (box.m_82390_(start)) return Optional.of(start);
    return box.m_82371_(start, end);
  }


  /**
   * Identity keys give each ServerLevel object its own list. A list is dropped when it empties, on
   * level unload and on server stop.
   */
  private static final Map<ServerLevel, List<Shot>> SHOTS = new IdentityHashMap<>();
  private static long next, batches;
  /**
   * Cumulative outcome counters raised in fire, clear and tick. stop resets the id counters but
   * not these.
   */
  public static long fired, hits, blocked, shielded, cancelled, contacts, batchLimited;

  public static int active() { return SHOTS.values().stream().mapToInt(List::size).sum(); }
  /**
   * Returns a copy, so callers can iterate it while tick prunes the live list.
   */
  public static java.util.List<Shot> shots(ServerLevel level) { return List.copyOf(SHOTS.getOrDefault(level, List.of())); }

  public static boolean fire(OrionEntity owner, Vec3 origin, Vec3 direction, OrionTuning.Skill skill) {
    // Nothing fires off the server or with a near-zero direction (squared length below 0.5).
    if (!(owner.m_9236_() instanceof ServerLevel level) || direction.m_82556_() < 0.5D) return false;
    LivingEntity target = owner.m_5448_();
    // A volley needs a living target. Against a non-player target it also needs the boss combat
    // state to report convertedBasicAttack.
    if (skill == OrionTuning.Skill.VOLLEY
        && (target == null || !target.m_6084_()
        || !(target instanceof Player) && !owner.combat.convertedBasicAttack())) return false;
    int count = skill == OrionTuning.Skill.VOLLEY ? 5 : 1;
    List<Shot> shots = SHOTS.computeIfAbsent(level, ignored -> new ArrayList<>());
    // At most 128 live shots per level. A volley needing five slots is refused whole, never partly
    // fired.
    if (shots.size() + count > 128) return false;
    // Only volleys get a Batch. Single shots carry null, so batch is read only after checking for
    // a volley.
    Batch batch = count == 5 ? new Batch(++batches) : null;
    for (int i = 0; i < count; i++) {
      Vec3 vector = direction.m_82541_();
      if (count == 5) {
        // Fans the five arrows sideways by (i - 2) * 0.16, from -0.32 to 0.32. Arrows 1 and 3 are
        // lifted by 0.12 before renormalising.
        vector = vector.m_82524_((i - 2) * 0.16F).m_82520_(0.0D, i % 2 * 0.12D, 0.0D).m_82541_();
      }
      Shot shot = new Shot(++next, owner, origin, vector.m_82490_(skill.speed),
          skill, target == null ? null : target.m_20148_(), batch);
      shots.add(shot);
      owner.combat.recordShot(shot.id);
      fired++;
      OrionNetwork.send(level, shot.event(0, level.m_46467_(), origin, shot.velocity));
      // QUICK shots are registered with the boss combat state here and reported again through
      // ordinaryEnded in end.
      if (skill == OrionTuning.Skill.QUICK) owner.combat.ordinaryFired(shot.id, shot.target);
    }
    return true;
  }

  private static void end(ServerLevel level, Shot projectile, int phase, Vec3 at, Vec3 normal,
                          boolean cancelledOutcome, UUID contactTarget) {
    // The ended flag ensures the network event, combat callback and sound happen once per shot,
    // even if clear and tick both reach it.
    if (projectile.ended) return;
    projectile.ended = true;
    OrionNetwork.send(level, projectile.event(phase, level.m_46467_(), at, normal));
    // QUICK shots report whether they were cancelled and whether contact landed on their own
    // intended target. A null contactTarget always counts as no hit.
    if (level.m_8791_(projectile.owner) instanceof OrionEntity boss
        && projectile.skill == OrionTuning.Skill.QUICK) {
      boss.combat.ordinaryEnded(projectile.id, projectile.target, cancelledOutcome,
          Objects.equals(projectile.target, contactTarget) && contactTarget != null);
    }
    // Only impacts (phase 1) play a sound, and it is louder for CHARGED shots.
    if (phase == 1) {
      level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_144242_,
          SoundSource.HOSTILE,
          projectile.skill == OrionTuning.Skill.CHARGED ? 0.8F : 0.45F, 1.25F);
    }
  }

  public static void clear(OrionEntity owner) {
    if (!(owner.m_9236_() instanceof ServerLevel level)) return;
    List<Shot> shots = SHOTS.get(level);
    if (shots == null) return;
    // Cancels every shot of this owner in its level, leaving other owners' shots in flight, then
    // prunes them.
    for (Shot projectile : shots) {
      if (projectile.owner.equals(owner.m_20148_())) {
        end(level, projectile, 2, projectile.position, Vec3.f_82478_, true, null);
        cancelled++;
      }
    }
    shots.removeIf(shot -> shot.ended);
  }

  private static boolean valid(LivingEntity entity) {
    // A usable target is non-null, not hidden by GuardianStealth, alive, not removed, not a
    // spectator and not a creative player.
    return entity != null && !GuardianStealth.hidden(entity) && entity.m_6084_() && !entity.m_213877_()
        && !entity.m_5833_() && !(entity instanceof Player player && player.m_7500_());
  }

  public static void tick(TickEvent.LevelTickEvent event) {
    // Runs once per level tick, at the END phase, on server levels only.
    if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
    List<Shot> shots = SHOTS.get(level);
    if (shots == null) return;
    for (Shot projectile : shots) {
      if (projectile.ended) continue;
      Entity ownerEntity = level.m_8791_(projectile.owner);
      LivingEntity hint = projectile.target == null ? null : level.m_8791_(projectile.target) instanceof LivingEntity living ? living : null;
      // A shot is cancelled when its owner is missing, dead or out of combat, or when its target
      // fails valid. Untargeted single shots skip the target check.
      if (!(ownerEntity instanceof OrionEntity owner) || !owner.m_6084_() || !owner.inCombat()
          || projectile.target != null && !valid(hint)) {
        end(level, projectile, 2, projectile.position, Vec3.f_82478_, true, null);
        cancelled++;
        continue;
      }
      boolean volley = projectile.skill == OrionTuning.Skill.VOLLEY;
      int contactCap = 3;
      // Checked before moving: once three contacts of a batch have landed on the target, each
      // remaining arrow ends without damage.
      if (volley && projectile.batch.contacts.getOrDefault(projectile.target, 0) >= contactCap) {
        batchLimited++;
        end(level, projectile, 2, projectile.position, Vec3.f_82478_, false, null);
        continue;
      }
      int maxAge = volley ? 100 : 80;
      // Age is compared before it is incremented. Volley arrows get 100 steps. Other shots end at
      // 80 steps or 96 blocks travelled, whichever comes first.
      if (projectile.age++ >= maxAge
          || !volley && projectile.distance >= 96.0D) {
        end(level, projectile, 2, projectile.position, Vec3.f_82478_, false, null);
        continue;
      }
      // hint is non-null here: every volley has a target, and a target failing valid was cancelled
      // above.
      if (volley) projectile.velocity = homing(projectile.position, projectile.velocity,
          hint.m_20191_().m_82399_());
      Vec3 from = projectile.position;
      // Volleys step their full speed. Other shots are clipped to the remaining range: speed 4
      // after 94 blocks gives a 2-block step, ending exactly at 96.
      Vec3 candidate = from.m_82549_(projectile.velocity.m_82541_().m_82490_(volley
          ? projectile.velocity.m_82553_()
          : Math.min(projectile.velocity.m_82553_(), 96.0D - projectile.distance)));
      projectile.previous = from;
      boolean loaded = true;
      // The path is sampled about twice per block of speed (speed 6 gives 13 points, ends
      // included). Any unloaded point cancels the shot without moving it.
      int loadedSteps = (int) Math.ceil(projectile.velocity.m_82553_() * 2.0D);
      for (int step = 0; step <= loadedSteps; step++) {
        if (!level.m_46805_(BlockPos.m_274446_(
            from.m_165921_(candidate, step / (double) loadedSteps)))) {
          loaded = false;
          break;
        }
      }
      if (!loaded) {
        end(level, projectile, 2, from, Vec3.f_82478_, true, null);
        continue;
      }
      // Volley and CHARGED shots get a miss result at the candidate point, so they pass through
      // terrain. Other shots clip against block colliders and ignore fluids.
      BlockHitResult block = volley || projectile.skill == OrionTuning.Skill.CHARGED
          ? BlockHitResult.m_82426_(candidate, projectile.velocity.f_82480_ > 0 ? Direction.UP : Direction.DOWN, BlockPos.m_274446_(candidate))
          : level.m_45547_(new ClipContext(from, candidate, ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE, owner));
      // Squared distances; only compared with each other.
      double blockDistance = block.m_6662_() == HitResult.Type.MISS ? from.m_82557_(candidate) + 1.0E-8D : from.m_82557_(block.m_82450_());
      LivingEntity struck = null; Vec3 impact = block.m_82450_();
      // Searches the swept box grown by 0.35, excluding the owner and its allies. Volley arrows
      // consider only their own target. The nearest contact wins over blocks and other entities.
      for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(from, candidate).m_82400_(0.35D),
          entity -> valid(entity) && entity != owner && !owner.m_7307_(entity)
              && (!volley || entity == hint))) {
        AABB volume = target.m_20191_().m_82400_(0.08D);
        Optional<Vec3> entityImpact = volume.m_82390_(from) ? Optional.of(from) : volume.m_82371_(from, candidate);
        if (entityImpact.isEmpty()) continue;
        double entityDistance = from.m_82557_(entityImpact.get());
        if (entityDistance < blockDistance) {
          blockDistance = entityDistance; struck = target; impact = entityImpact.get();
        }
      }
      if (struck != null) {
        if (volley && projectile.batch.contacts.getOrDefault(struck.m_20148_(), 0) >= contactCap) {
          // This volley has reached its contact limit on the target.
          batchLimited++;
          end(level, projectile, 2, impact, Vec3.f_82478_, false, null);
          continue;
        }
        // A held arrow neither moves nor ends. It retries from the same spot each tick until the
        // gap passes or its age runs out.
        if (volley && level.m_46467_() < projectile.batch.nextContactTick) {
          // Contact gap still running: the hound holds its place and only sends a tiny facing vector.
          Vec3 gateVector = projectile.velocity.m_82556_() > 1.0E-8D
              ? projectile.velocity.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
          OrionNetwork.send(level, projectile.event(3, level.m_46467_(), from,
              gateVector.m_82490_(0.001D)));
          continue;
        }
        contacts++;
        // Contacts are counted per target UUID, which feeds the three-contact cap shared by the
        // batch.
        if (volley) projectile.batch.contacts.merge(struck.m_20148_(), 1, Integer::sum);
        OrionDamageSource damage = new OrionDamageSource(owner, struck, from, projectile.skill, projectile.bonus);
        float before = GuardLife.health(struck);
        boolean wasGuarding = struck.m_21254_();
        boolean accepted = OrionKnockback.hurt(struck, damage);
        // shielded counts a blocking target whose hurt was refused, except for CHARGED shots. hits
        // counts only an actual drop in GuardLife health.
        if (wasGuarding && !accepted && projectile.skill != OrionTuning.Skill.CHARGED) shielded++;
        if (GuardLife.health(struck) < before) hits++;
        // Diagnostic line, printed only when the system property orion.damage.qa is true.
        if (Boolean.getBoolean("orion.damage.qa")) System.out.println("ORION_DAMAGE id=" + projectile.id
            + " skill=" + projectile.skill + " bonus=" + projectile.bonus
            + " batch=" + (projectile.batch == null ? 0 : projectile.batch.id)
            + " contacts=" + (projectile.batch == null ? 0 : projectile.batch.contacts.getOrDefault(struck.m_20148_(), 0))
            + " before=" + before + " after=" + GuardLife.health(struck) + " input=" + damage.base);
        // The gap starts only after real contact: after a hit at tick t, the batch's next contact
        // can land at t + 11 or later.
        if (volley) projectile.batch.nextContactTick = level.m_46467_() + HOUND_CONTACT_GAP;
        // The impact vector points back along the flight path. Passing the struck UUID lets end
        // tell whether the intended target was hit.
        end(level, projectile, 1, impact, projectile.velocity.m_82541_().m_82490_(-1.0D), false, struck.m_20148_());
      } else if (block.m_6662_() != HitResult.Type.MISS) {
        blocked++;
        // A block impact reports the unit normal of the struck face.
        end(level, projectile, 1, impact, Vec3.m_82528_(block.m_82434_().m_122436_()), false, null);
      } else {
        projectile.position = candidate;
        projectile.distance += from.m_82554_(candidate);
        // Only volleys send per-step position updates.
        if (volley) OrionNetwork.send(level, projectile.event(3, level.m_46467_(),
            projectile.position, projectile.velocity));
      }
    }
    shots.removeIf(shot -> shot.ended);
    // An empty list is dropped, so levels without arrows cost nothing per tick.
    if (shots.isEmpty()) SHOTS.remove(level);
  }

  public static void unload(LevelEvent.Unload event) {
    // Drops the level's shots without sending end events.
    if (event.getLevel() instanceof ServerLevel level) SHOTS.remove(level);
  }

  public static void stop(ServerStoppingEvent ignored) {
    // Ids restart, so the next shot after a restart is numbered 1 again.
    SHOTS.clear(); next = 0L; batches = 0L;
  }

  public static void tracking(PlayerEvent.StartTracking event) {
    if (event.getEntity() instanceof ServerPlayer player
        && event.getTarget() instanceof OrionEntity owner) {
      // A player who starts tracking the boss is sent launch events for its live shots in the
      // player's level, starting from their current positions.
      for (Shot shot : shots(player.m_284548_())) {
        if (shot.owner.equals(owner.m_20148_()))
          OrionNetwork.send(player, shot.event(0, player.m_284548_().m_46467_(),
              shot.position, shot.velocity));
      }
    }
  }

  private OrionBallistics() { }
}
