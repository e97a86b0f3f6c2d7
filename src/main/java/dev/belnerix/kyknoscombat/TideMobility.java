/*
 * Gives a fighting mob planned jumps for when walking toward its target stalls. tick counts
 * stalled ticks against periodic progress checkpoints, then searches nearby floor blocks for a
 * landing spot, simulates the flight, and runs a phase machine: charge, air, landing. chase and
 * repositionForShot drive ordinary navigation through safety filters, and patrol wanders around a
 * saved home point once combat has been quiet. Timing is kept in world ticks, and cooldowns,
 * backoffs and the home point persist through save and load. The same safeLanding and trajectory
 * checks guard planning, launch and path choice.
 */
package dev.belnerix.kyknoscombat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TideMobility {
    /**
     * Tick counts: stalled ticks before a leap search (OBSERVE) and before a lift search
     * (LIFT_OBSERVE), the crouch before launch, the two cooldowns, the repath interval and the
     * base failure backoff.
     */
    public static final int OBSERVE = 50;
    public static final int LIFT_OBSERVE = 60;
    public static final int WINDUP = 10;
    public static final int LEAP_COOLDOWN = 140;
    public static final int LIFT_COOLDOWN = 300;
    public static final int REPATH = 10;
    public static final int FAIL_BACKOFF = 80;
    /**
     * Largest rise of a landing spot above the mob's feet, in blocks, that a leap or a lift may
     * plan for. RANGE caps the horizontal distance of leap and lift landings.
     */
    public static final double LEAP_UP = 4.05D;
    public static final double LIFT_UP = 6.05D;
    public static final double RANGE = 6.0D;
    /**
     * In-air steering: each tick the horizontal velocity moves by at most ACCEL toward a speed
     * capped at MAX_AIR_SPEED. A lift also gains LIFT_PUSH of upward speed during its first
     * LIFT_PUSH_TICKS flight ticks.
     */
    public static final double ACCEL = 0.045D;
    public static final double MAX_AIR_SPEED = 0.34D;
    public static final int LIFT_PUSH_TICKS = 8;
    public static final double LIFT_PUSH = 0.04D;

    private final KyknosFighter mob;

    private TideMobility.Phase phase = TideMobility.Phase.GROUND;
    /**
     * World tick of the last phase change. LANDING and the charge windup are timed from it.
     */
    private long started;
    /**
     * Earliest tick at which tick may run a new search. reset, fail and failed searches push it
     * later.
     */
    private long nextPlan;
    /**
     * Earliest tick at which chase or repositionForShot may compute a fresh path. Zero forces an
     * immediate repath.
     */
    private long nextPath;
    private long leapReady;
    private long liftReady;
    /**
     * Tick of the last tick call with a target, or of the last target change. patrol stays idle
     * for 80 ticks after it.
     */
    private long lastCombat;
    private long patrolNext;

    private TideMobility.Plan plan;
    /**
     * Point at the mob's own height from which a drop onto the target's level was proven flyable.
     * chase walks there until edgeUntil; tick drops it early on arrival or when the target is no
     * longer at least 3 blocks below.
     */
    private Vec3 dropEdge;
    private long edgeUntil;
    public long drops;
    private UUID targetId;
    private int flightTicks;
    /**
     * Ticks spent on the ground and not close to the target without measurable progress. Planning
     * waits for this to reach a threshold.
     */
    private int observed;
    /**
     * Ticks since the checkpoint was taken. A progress check runs every 10.
     */
    private int stillTicks;
    private Vec3 anchor;
    /**
     * Mob position, target position and squared distance between them, sampled every 10 stalled
     * ticks to judge progress.
     */
    private Vec3 checkpoint;
    private Vec3 checkpointTarget;
    private Vec3 lastPathTarget;
    private Vec3 patrolLast;
    private String homeDimension = "";
    private double checkpointDistance;
    private boolean patrolMoving;
    private int failedPlans;

    public long navAttempts;
    public long navReachable;

    public long plans;
    public long planNanos;
    public long leaps;
    public long lifts;
    public long landedLeaps;
    public long landedLifts;
    public long failures;
    public long patrolTrips;
    public long totalStuckTicks;
    public String lastReason = "none";
    public int lastStuckTicks;
    public long lastLanded;
    /**
     * Ticks from the last landing to the first attack after it. -1 until attacked records one.
     */
    public long firstAttackAfterLanding = -1L;
    public Vec3 lastLanding;
    /**
     * Failure reason to count. TreeMap keeps the keys sorted for reporting.
     */
    private final Map<String, Integer> failureReasons = new TreeMap<>();

    public TideMobility(KyknosFighter mob) { this.mob = mob; }

    public TideMobility.Phase phase() { return phase; }
    public long started() { return started; }
    public boolean active() { return phase != TideMobility.Phase.GROUND; }
    public Vec3 home() { return anchor; }
    public TideMobility.Plan plan() { return plan; }
    public int observed() { return observed; }
    public long leapReady() { return leapReady; }
    public long liftReady() { return liftReady; }
    public Map<String, Integer> failures() { return Collections.unmodifiableMap(failureReasons); }

    /**
     * Records the home point and its dimension id the first time it is needed. save, tick and
     * patrol all call this, so anchor is set before any of them reads it.
     */
    public void ensureHome() {
        if (this.anchor == null) {
            this.anchor = this.mob.m_20182_();
            this.homeDimension = this.mob.m_9236_().m_46472_().m_135782_().toString();
        }
    }
    /**
     * Only the first attack after a landing is timed. Later attacks leave the value until the next
     * landing sets it back to -1.
     */
    public void attacked(long now) { if (this.lastLanded > 0L && this.firstAttackAfterLanding < 0L) this.firstAttackAfterLanding = now - this.lastLanded; }

    /**
     * Stores the reason and notifies the mob on every phase change or failure. The debug line
     * prints only when the system property kyknos.mobility.debug is true.
     */
    private void announce(String reason) {
        this.lastReason = reason;
        if (Boolean.getBoolean("kyknos.mobility.debug")) System.out.println("TIDE_MOBILITY id=" + this.mob.m_19879_() + " tick=" + this.mob.m_9236_().m_46467_() + " phase=" + this.phase + " reason=" + reason + " pos=" + this.mob.m_20182_() + " land=" + (this.plan == null ? null : this.plan.land) + " stalled=" + this.observed);
        this.mob.mobilityChanged();
    }
    private void phase(TideMobility.Phase value, long now, String reason) { this.phase = value; this.started = now; this.announce(reason); }
    /**
     * Cancels navigation, points the move control at the mob's own position with speed 0, and
     * zeroes three movement inputs. Without this, walking input would fight the scripted jump
     * velocity.
     */
    private void idleMotion() {
        this.mob.m_21573_().m_26573_();
        this.mob.m_21566_().m_6849_(this.mob.m_20185_(), this.mob.m_20186_(), this.mob.m_20189_(), 0.0D);
        this.mob.m_7910_(0.0F);
        this.mob.m_21570_(0.0F);
        this.mob.m_21564_(0.0F);
    }
    /**
     * Clears every piece of plan and path state and holds off planning for at least 40 ticks. The
     * stored nextPlan is kept when it is later. Motion is stopped and the change announced only if
     * a special phase was running, so calling this on the ground stays quiet.
     */
    public void reset(String reason) {
        boolean was = this.active();
        this.phase = TideMobility.Phase.GROUND;
        this.plan = null;
        this.dropEdge = null;
        this.flightTicks = 0;
        this.observed = 0;
        this.checkpoint = null;
        this.lastPathTarget = null;
        this.patrolMoving = false;
        this.nextPlan = Math.max(this.nextPlan, this.mob.m_9236_().m_46467_() + 40L);
        if (was) { this.idleMotion(); this.announce(reason); }
    }
    /**
     * Also stamps lastCombat, so patrol waits 80 ticks before wandering after a target change.
     */
    public void targetChanged() { this.reset("target_changed"); this.targetId = null; this.lastCombat = this.mob.m_9236_().m_46467_(); }

    /**
     * ensureHome runs first, so the home tag always has coordinates. Cooldowns are saved as
     * remaining ticks, clamped to 0 up to the full cooldown. Example: now 1000 and leapReady 1100
     * save 100. Already expired cooldowns save 0.
     */
    public void save(CompoundTag tag) {
        this.ensureHome();
        CompoundTag home = new CompoundTag();
        home.m_128347_("X", this.anchor.f_82479_);
        home.m_128347_("Y", this.anchor.f_82480_);
        home.m_128347_("Z", this.anchor.f_82481_);
        home.m_128359_("Dimension", this.homeDimension);
        tag.m_128365_("KyknosHome", home);
        long now = this.mob.m_9236_().m_46467_();
        tag.m_128405_("TideLeapCooldown", (int)Mth.m_14036_((float)(this.leapReady - now), 0.0F, LEAP_COOLDOWN));
        tag.m_128405_("TideLiftCooldown", (int)Mth.m_14036_((float)(this.liftReady - now), 0.0F, LIFT_COOLDOWN));
    }
    /**
     * Rebuilds absolute cooldown ticks from the saved remainders against the current world time. A
     * remainder of 100 loaded at tick 5000 gives leapReady 5100. A home with a non-finite
     * coordinate is dropped, so ensureHome takes the current position later.
     */
    public void load(CompoundTag tag) {
        this.anchor = null;
        if (tag.m_128425_("KyknosHome", 10)) {
            CompoundTag home = tag.m_128469_("KyknosHome");
            double x = home.m_128459_("X");
            double y = home.m_128459_("Y");
            double z = home.m_128459_("Z");
            // Summing the three values lets one check catch NaN or infinity in any of them.
            if (Double.isFinite(x + y + z)) {
                this.anchor = new Vec3(x, y, z);
                this.homeDimension = home.m_128461_("Dimension");
            }
        }
        long now = this.mob.m_9236_().m_46467_();
        this.leapReady = now + Mth.m_14045_(tag.m_128451_("TideLeapCooldown"), 0, LEAP_COOLDOWN);
        this.liftReady = now + Mth.m_14045_(tag.m_128451_("TideLiftCooldown"), 0, LIFT_COOLDOWN);
        // Ends any running phase and delays planning by 40 ticks after loading.
        this.reset("loaded");
    }

    /**
     * Steers ordinary navigation toward the target, or toward dropEdge while that is still valid.
     * Paths are recomputed at most every REPATH ticks, and a candidate is refused outright when it
     * fails safeCombatPath.
     */
    public void chase(LivingEntity target, double speed, long now) {
        if (this.active()) return;
        Vec3 wanted = this.dropEdge != null && now < this.edgeUntil ? this.dropEdge : target.m_20182_();
        Path old = this.mob.m_21573_().m_26570_();
        // Between repaths an unfinished current path only gets its speed refreshed.
        if (now < this.nextPath) {
            if (old != null && !old.m_77392_()) this.mob.m_21573_().m_26517_(speed);
            return;
        }
        // For 10 ticks past the repath time, a running path is kept when the goal moved less than
        // 1 block, since squared distance under 1 means under 1 block.
        if (old != null && !old.m_77392_() && this.lastPathTarget != null && this.lastPathTarget.m_82557_(wanted) < 1.0D && now < this.nextPath + 10L) {
            this.mob.m_21573_().m_26517_(speed);
            return;
        }
        this.nextPath = now + REPATH;
        this.lastPathTarget = wanted;
        this.navAttempts++;
        Path path = this.dropEdge != null && now < this.edgeUntil
                ? this.mob.m_21573_().m_7864_(BlockPos.m_274446_(wanted), 0)
                : this.mob.m_21573_().m_6570_(target, 0);
        // A target 4 or more blocks below, with no drop edge in use, is only chased along a path
        // whose reach flag is set. Otherwise navigation stops, leaving the descent to the
        // drop-leap search in tick.
        if (path == null || !this.safeCombatPath(path) || this.dropEdge == null && target.m_20186_() <= this.mob.m_20186_() - 4.0D
                && !path.m_77403_()) {
            this.mob.m_21573_().m_26573_();
            return;
        }
        if (path.m_77403_()) this.navReachable++;
        this.mob.m_21573_().m_26536_(path, speed);
    }

    /**
     * Returns true while this class is steering the mob: a special phase is running or a jump was
     * just started. The gates run in order: dimension change, inactive, no target, new target,
     * active phase, busy actions, airborne or in fluid, close enough. Stall counting and planning
     * follow only after all of them.
     */
    public boolean tick(LivingEntity target, long now, boolean manual) {
        this.ensureHome();
        // A dimension change moves the home point to the current position, because the old
        // coordinates belong to another world.
        if (!this.homeDimension.equals(this.mob.m_9236_().m_46472_().m_135782_().toString())) {
            this.anchor = this.mob.m_20182_();
            this.homeDimension = this.mob.m_9236_().m_46472_().m_135782_().toString();
            this.reset("dimension_changed");
        }
        if (manual || !this.mob.m_6084_()) { this.resetIfActive("inactive"); return false; }
        if (target == null) {
            this.resetIfActive("target_lost");
            this.targetId = null;
            this.observed = 0;
            this.checkpoint = null;
            return false;
        }
        this.lastCombat = now;
        if (!Objects.equals(this.targetId, target.m_20148_())) { this.reset("new_target"); this.targetId = target.m_20148_(); }
        if (this.active()) { this.tickSpecial(target, now); return true; }
        if (this.mob.actions.busy()) { this.checkpoint = null; return false; }
        if (!this.mob.m_20096_() || this.mob.m_20069_() || this.mob.m_20077_()) { this.checkpoint = null; return false; }
        double horizontal = this.mob.m_20182_().m_82546_(target.m_20182_()).m_165924_();
        double dy = target.m_20186_() - this.mob.m_20186_();
        // Within engagement distance and under 1.5 blocks of height difference, the mob is not
        // stalled, so counting restarts.
        if (horizontal < this.mob.engagementDistance() && Math.abs(dy) < 1.5D) { this.observed = 0; this.checkpoint = null; return false; }
        if (this.checkpoint == null) {
            this.checkpoint = this.mob.m_20182_();
            this.checkpointTarget = target.m_20182_();
            this.checkpointDistance = this.mob.m_20182_().m_82557_(this.checkpointTarget);
            this.stillTicks = 0;
        }
        this.observed++;
        this.stillTicks++;
        // Progress check every 10 ticks. It clears the stall when the mob moved more than about
        // 0.45 blocks (0.2 squared) with a reachable path. It also clears when, for a target more
        // than 1.8 above, the mob rose over 0.25 blocks. Otherwise it needs a moved mob whose
        // squared distance to the target shrank by more than 0.7.
        if (this.stillTicks >= 10) {
            double progress = this.checkpointDistance - this.mob.m_20182_().m_82557_(this.checkpointTarget);
            boolean moved = this.mob.m_20182_().m_82557_(this.checkpoint) > 0.2D;
            Path path = this.mob.m_21573_().m_26570_();
            if (moved && path != null && path.m_77403_() || (dy > 1.8D ? this.mob.m_20186_() - this.checkpoint.f_82480_ > 0.25D : progress > 0.7D && moved)) {
                this.observed = 0;
                this.failedPlans = 0;
            }
            this.checkpoint = this.mob.m_20182_();
            this.checkpointTarget = target.m_20182_();
            this.checkpointDistance = this.mob.m_20182_().m_82557_(this.checkpointTarget);
            this.stillTicks = 0;
        }
        // The drop edge expires on timeout, when reached (within about 0.67 blocks), or once the
        // target is less than 3 blocks below. nextPlan 0 then allows an immediate search.
        if (this.dropEdge != null && (now >= this.edgeUntil || this.mob.m_20182_().m_82557_(this.dropEdge) < 0.45D || dy > -3.0D)) {
            this.dropEdge = null;
            this.nextPlan = 0L;
        }
        // Drops are searched after 25 stalled ticks, other leaps after 50. Targets more than 10
        // blocks away horizontally are never planned for.
        int observation = dy <= -4.0D ? 25 : OBSERVE;
        if (this.observed < observation || now < this.nextPlan || horizontal > 10.0D) return false;
        // Targets higher than a leap can reach wait for the lift threshold of 60 stalled ticks.
        if (dy > LEAP_UP && this.observed < LIFT_OBSERVE) return false;
        Path path = this.mob.m_21573_().m_26570_();
        // A reachable path still being followed is trusted until 100 stalled ticks.
        if (path != null && path.m_77403_() && !path.m_77392_() && this.observed < 100) return false;
        long start = System.nanoTime();
        this.plans++;
        TideMobility.Plan choice = null;
        // Targets 4 or more blocks below use the drop search and others the leap search, both only
        // off leap cooldown. A lift is tried only when neither gave a plan, at 60 stalled ticks,
        // for targets at least 2.5 blocks higher.
        if (dy <= -4.0D && now >= this.leapReady) choice = this.searchDrop(target);
        else if (now >= this.leapReady) choice = this.search(target, false);
        if (choice == null && this.observed >= LIFT_OBSERVE && dy >= 2.5D && now >= this.liftReady) choice = this.search(target, true);
        this.planNanos += System.nanoTime() - start;
        // A null search that set a drop edge is no failure: chase walks to the edge and planning
        // retries in 10 ticks.
        if (choice == null && this.dropEdge != null) { this.nextPlan = now + 10L; return false; }
        // Backoff grows 20 ticks per consecutive failure from 80, capped at 200. The first failure
        // waits 80, the second 100, and the seventh and later 200.
        if (choice == null) { this.failedPlans++; this.nextPlan = now + Math.min(200, FAIL_BACKOFF + (this.failedPlans - 1) * 20); this.recordFailure("no_safe_trajectory_or_landing"); return false; }
        this.dropEdge = null;
        this.plan = choice;
        this.lastStuckTicks = this.observed;
        this.totalStuckTicks += this.observed;
        this.observed = 0;
        this.failedPlans = 0;
        this.idleMotion();
        this.mob.actions.locomotion(false);
        if (choice.lift) {
            this.lifts++;
            this.liftReady = now + LIFT_COOLDOWN;
            this.phase(Phase.LIFT_CHARGE, now, "open_pit_exit");
        } else {
            this.leaps++;
            // A landing more than 3.9 blocks below counts as a drop and gets the shorter 60-tick
            // cooldown.
            boolean drop = choice.land.f_82480_ < this.mob.m_20186_() - 3.9D;
            if (drop) this.drops++;
            this.leapReady = now + (drop ? 60 : LEAP_COOLDOWN);
            this.phase(Phase.LEAP_CHARGE, now, drop ? "active_descent" : "ground_path_stalled");
        }
        return true;
    }
    private void resetIfActive(String reason) { if (this.active()) this.reset(reason); }
    private void recordFailure(String reason) { this.failures++; this.failureReasons.merge(reason, 1, Integer::sum); this.announce(reason); }

    /**
     * Runs one tick of a special phase. The mob turns toward the target by at most 6 degrees per
     * tick throughout. LANDING ends after 6 ticks. Charge phases damp horizontal speed for WINDUP
     * ticks, then re-check the plan and launch. Air phases watch for touchdown, collision or
     * timeout and otherwise apply flightVelocity.
     */
    private void tickSpecial(LivingEntity target, long now) {
        this.idleMotion();
        float yaw = Mth.m_14148_(this.mob.m_146908_(), this.mob.angleTo(target), 6.0F);
        this.mob.m_146922_(yaw);
        this.mob.f_20883_ = yaw;
        this.mob.f_20885_ = yaw;
        if (this.phase == Phase.LANDING) {
            if (now - this.started >= 6L) { this.plan = null; this.phase(Phase.GROUND, now, "resume_combat"); this.nextPath = 0L; this.checkpoint = null; }
            return;
        }
        if (this.phase == Phase.LEAP_CHARGE || this.phase == Phase.LIFT_CHARGE) {
            this.mob.m_20256_(this.mob.m_20184_().m_82542_(0.2D, 1.0D, 0.2D));
            if (now - this.started < WINDUP) return;
            // The world may have changed during the windup, so landing spot and simulated flight
            // are checked again just before launch.
            if (!this.safeLanding(this.plan.land, target) || !this.trajectory(this.plan.land, this.plan.vertical, this.plan.lift)) {
                this.fail(now, "windup_obstructed");
                return;
            }
            // Launch is purely vertical. flightVelocity adds horizontal speed from the first air
            // tick. Byte 72 marks a lift and 70 a leap for the entity event sent to the level; 71
            // marks the landing.
            this.mob.m_20334_(0.0D, this.plan.vertical, 0.0D);
            this.mob.m_6853_(false);
            this.mob.f_19812_ = true;
            this.flightTicks = 0;
            this.phase(this.plan.lift ? Phase.LIFT_AIR : Phase.LEAP_AIR, now, "launch");
            this.mob.m_9236_().m_7605_(this.mob, (byte)(this.plan.lift ? 72 : 70));
        }
        // flightTicks above 1 skips the launch ticks, when the mob may still read as on the
        // ground. Touchdown within about 1.26 blocks (1.6 squared) of the planned spot counts as
        // landed.
        if (this.flightTicks > 1 && this.mob.m_20096_()) {
            if (this.mob.m_20182_().m_82557_(this.plan.land) < 1.6D) {
                if (this.plan.lift) this.landedLifts++;
                else this.landedLeaps++;
                this.lastLanding = this.mob.m_20182_();
                this.lastLanded = now;
                this.firstAttackAfterLanding = -1L;
                this.mob.m_9236_().m_7605_(this.mob, (byte)71);
                this.mob.m_20256_(this.mob.m_20184_().m_82542_(0.2D, 1.0D, 0.2D));
                this.phase(Phase.LANDING, now, "landed");
            } else {
                this.fail(now, "short_or_blocked_landing");
            }
            return;
        }
        // Horizontal collision, or vertical collision while still rising, ends the flight as
        // failed.
        if (this.flightTicks > 1 && (this.mob.f_19862_ || this.mob.f_19863_ && this.mob.m_20184_().f_82480_ > 0.0D)) {
            this.fail(now, "physical_collision");
            return;
        }
        // 65 ticks matches the length of the trajectoryFrom simulation. Falling 7 blocks below the
        // landing height also ends it.
        if (this.flightTicks > 65 || this.mob.m_20186_() < this.plan.land.f_82480_ - 7.0D) { this.fail(now, "flight_timeout"); return; }
        Vec3 velocity = flightVelocity(this.mob.m_20182_(), this.mob.m_20184_(), this.plan, this.flightTicks);
        this.mob.m_20256_(velocity);
        this.mob.f_19812_ = true;
        this.flightTicks++;
    }

    /**
     * Returns to GROUND, holds planning for FAIL_BACKOFF and repathing for REPATH, restarts stall
     * counting, and cuts horizontal velocity to 40 percent.
     */
    private void fail(long now, String reason) {
        this.recordFailure(reason);
        this.plan = null;
        this.phase(Phase.GROUND, now, reason);
        this.nextPlan = now + FAIL_BACKOFF;
        this.nextPath = now + REPATH;
        this.checkpoint = null;
        this.observed = 0;
        this.mob.m_20256_(this.mob.m_20184_().m_82542_(0.4D, 1.0D, 0.4D));
    }

    /**
     * Computes the next velocity for both real flight and simulation. The horizontal target speed
     * is 0.22 times the remaining distance, capped at 0.34. At 1 block it is 0.22, at 2 blocks
     * 0.34. The velocity changes by at most 0.045 per tick toward it. While still below the
     * landing height and rising, horizontal speed is steered toward zero so the mob clears the
     * ledge first.
     */
    private static Vec3 flightVelocity(Vec3 pos, Vec3 v, TideMobility.Plan p, int tick) {
        double vy = v.f_82480_ + (p.lift && tick < LIFT_PUSH_TICKS ? LIFT_PUSH : 0.0D);
        Vec3 d = p.land.m_82546_(pos);
        double distance = d.m_165924_();
        Vec3 wanted = distance < 0.06D ? Vec3.f_82478_ : new Vec3(d.f_82479_, 0.0D, d.f_82481_).m_82490_(Math.min(MAX_AIR_SPEED, distance * 0.22D) / Math.max(0.001D, distance));
        if (pos.f_82480_ < p.land.f_82480_ + 0.1D && vy > 0.0D) wanted = Vec3.f_82478_;
        Vec3 change = wanted.m_82492_(v.f_82479_, 0.0D, v.f_82481_);
        if (change.m_165924_() > ACCEL) change = change.m_82541_().m_82490_(ACCEL);
        return new Vec3(v.f_82479_ + change.f_82479_, vy, v.f_82481_ + change.f_82481_);
    }

    /**
     * Collision box of the mob standing at pos. It starts 0.003 above pos so the floor under a
     * landing spot is not counted as overlap.
     */
    private AABB box(Vec3 pos) { double half = this.mob.m_20205_() * 0.5D; return new AABB(pos.f_82479_ - half, pos.f_82480_ + 0.003D, pos.f_82481_ - half, pos.f_82479_ + half, pos.f_82480_ + this.mob.m_20206_(), pos.f_82481_ + half); }
    /**
     * Requires both box corners to be in loaded blocks and the box to be free for the mob.
     */
    private boolean clear(AABB bounds) { return this.mob.m_9236_().m_46805_(BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_)) && this.mob.m_9236_().m_46805_(BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_)) && this.mob.m_9236_().m_45756_(this.mob, bounds); }
    /**
     * Rejects a spot that is blocked, touched by the second level check on the box, near the
     * target's box, or occupied by another living non-spectator. It then probes four points under
     * the feet, 0.46 widths apart and 0.04 below. Each must be loaded, free of fluid, not one of
     * three listed block types, and have a solid top no more than 0.06 below p.
     */
    private boolean safeLanding(Vec3 p, LivingEntity target) {
        AABB bounds = this.box(p);
        if (!this.clear(bounds) || this.mob.m_9236_().m_46855_(bounds)) return false;
        if (target != null && bounds.m_82377_(0.15D, 0.0D, 0.15D).m_82381_(target.m_20191_())) return false;
        if (!this.mob.m_9236_().m_6443_(LivingEntity.class, bounds.m_82400_(0.05D), e -> e != this.mob && e.m_6084_() && !e.m_5833_()).isEmpty()) return false;
        double h = this.mob.m_20205_() * 0.46D;
        for (double x : new double[]{-h,h}) for (double z : new double[]{-h,h}) {
            BlockPos foot = BlockPos.m_274561_(p.f_82479_+x, p.f_82480_-0.04D, p.f_82481_+z);
            if (!this.mob.m_9236_().m_46805_(foot)) return false;
            BlockState state = this.mob.m_9236_().m_8055_(foot);
            if (!state.m_60819_().m_76178_() || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50128_)) return false;
            VoxelShape shape = state.m_60812_(this.mob.m_9236_(), foot);
            if (shape.m_83281_() || foot.m_123342_() + shape.m_83297_(Direction.Axis.Y) < p.f_82480_ - 0.06D) return false;
        }
        return true;
    }

    /**
     * Collects landing spots in a radius-6 disk around the mob and sorts them by squared distance
     * to the target. Leaps add four times the height gap to the target; both add 0.12 times
     * squared distance from the mob. The first 24 are simulated at each listed launch speed, and
     * the first flyable pair becomes the plan. Floors are scanned from high rows down to low, from
     * -1 to 4 relative for leaps and 3 to 6 for lifts.
     */
    private TideMobility.Plan search(LivingEntity target, boolean lift) {
        Vec3 origin = this.mob.m_20182_();
        List<Vec3> candidates = new ArrayList<>();
        int reach = 6, low = lift ? 3 : -1, high = lift ? 6 : 4;
        for (int x = -reach; x <= reach; x++) for (int z = -reach; z <= reach; z++) {
            if (x*x+z*z > 36) continue;
            int wx = Mth.m_14107_(origin.f_82479_) + x, wz = Mth.m_14107_(origin.f_82481_) + z;
            for (int y = high; y >= low; y--) {
                BlockPos floor = new BlockPos(wx, Mth.m_14107_(origin.f_82480_) + y - 1, wz);
                if (!this.mob.m_9236_().m_46805_(floor)) continue;
                VoxelShape shape = this.mob.m_9236_().m_8055_(floor).m_60812_(this.mob.m_9236_(), floor);
                if (shape.m_83281_()) continue;
                Vec3 land = new Vec3(wx + 0.5D, floor.m_123342_() + shape.m_83297_(Direction.Axis.Y), wz + 0.5D);
                double dy = land.f_82480_ - origin.f_82480_;
                // Landing rise must fall between -1.1 and 4.05 for leaps and between 2.9 and 6.05
                // for lifts. The spot must also be within RANGE horizontally and at least 1 block
                // away.
                if (dy > (lift ? LIFT_UP : LEAP_UP) || dy < (lift ? 2.9D : -1.1D) || land.m_82546_(origin).m_165924_() > RANGE || land.m_82557_(origin) < 1.0D) continue;
                // Leaps toward a target more than 1.8 above must gain at least 0.9, and every leap
                // must bring the mob at least 0.5 closer in squared distance.
                if (!lift && target.m_20186_() - origin.f_82480_ > 1.8D && land.f_82480_ < origin.f_82480_ + 0.9D) continue;
                if (!lift && land.m_82557_(target.m_20182_()) > origin.m_82557_(target.m_20182_()) - 0.5D) continue;
                if (this.safeLanding(land, target)) candidates.add(land);
            }
        }
        Vec3 t = target.m_20182_();
        candidates.sort(Comparator.comparingDouble(p -> p.m_82557_(t) + (lift ? 0.0D : Math.abs(p.f_82480_ - target.m_20186_()) * 4.0D) + p.m_82557_(origin) * 0.12D));
        int checked = 0;
        for (Vec3 land : candidates) {
            if (++checked > 24) break;
            for (double v : lift ? new double[]{0.97D,1.05D} : new double[]{0.70D,0.82D,0.94D,1.06D}) if (this.trajectory(land, v, lift)) return new TideMobility.Plan(land, v, lift, 0);
        }
        return null;
    }

    /**
     * Looks for floor within 5 blocks of the target's column and one block above to two below its
     * feet, and at least 3 above the world's minimum height. The drop must be 3.9 to 40 blocks,
     * within 9 blocks horizontally. The 20 best spots are simulated with a launch speed of 0.42.
     * Failing that, it searches rings 1 to 5 around the mob for a standable edge. An edge
     * qualifies when a landing is flyable from it and the edge itself is reachable on foot; it
     * becomes dropEdge and the method returns null.
     */
    private TideMobility.Plan searchDrop(LivingEntity target) {
        List<Vec3> lands = new ArrayList<>();
        Vec3 start = this.mob.m_20182_();
        int groundY = Mth.m_14107_(target.m_20186_());
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int dy = 1; dy >= -2; dy--) {
            BlockPos floor = new BlockPos(Mth.m_14107_(target.m_20185_()) + x, groundY + dy - 1, Mth.m_14107_(target.m_20189_()) + z);
            if (!this.mob.m_9236_().m_46805_(floor) || floor.m_123342_() < this.mob.m_9236_().m_141937_() + 3) continue;
            VoxelShape shape = this.mob.m_9236_().m_8055_(floor).m_60812_(this.mob.m_9236_(), floor);
            if (shape.m_83281_()) continue;
            Vec3 p = new Vec3(floor.m_123341_() + 0.5D, floor.m_123342_() + shape.m_83297_(Direction.Axis.Y), floor.m_123343_() + 0.5D);
            if (start.f_82480_ - p.f_82480_ < 3.9D || start.f_82480_ - p.f_82480_ > 40.0D || p.m_82546_(start).m_165924_() > 9.0D) continue;
            if (this.safeLanding(p, target)) lands.add(p);
        }
        lands.sort(Comparator.comparingDouble(p -> p.m_82557_(target.m_20182_()) + p.m_82546_(start).m_165925_() * 0.15D));
        for (Vec3 land : lands.stream().limit(20).toList()) if (this.trajectory(land, 0.42D, false)) return new TideMobility.Plan(land, 0.42D, false, 0);
        if (this.dropEdge == null) for (int r = 1; r <= 5; r++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            // Only cells on the square ring at distance r, so each radius adds its outer border.
            if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
            Vec3 edge = new Vec3(Mth.m_14107_(start.f_82479_)+x+0.5D, start.f_82480_, Mth.m_14107_(start.f_82481_)+z+0.5D);
            if (!this.safeLanding(edge, target)) continue;
            // Only the first reachable jump from this edge decides whether to walk there
            for (Vec3 land : lands.stream().limit(8).toList()) if (this.trajectoryFrom(edge, land, 0.42D, false)) {
                Path p = this.mob.m_21573_().m_7864_(BlockPos.m_274446_(edge), 0);
                if (p != null && p.m_77403_()) { this.dropEdge = edge; this.edgeUntil = this.mob.m_9236_().m_46467_() + 60L; this.nextPath = 0L; return null; }
                break;
            }
        }
        return null;
    }
    private boolean trajectory(Vec3 land, double vy, boolean lift) { return this.trajectoryFrom(this.mob.m_20182_(), land, vy, lift); }
    /**
     * Replays flight from start using flightVelocity, then drag of 0.91 horizontally and gravity
     * of 0.08 with 0.98 drag vertically, for at most 65 ticks. Success needs a descending step
     * that crosses the landing height at a point within 0.48 horizontally of the spot. The
     * crossing is found by interpolation, for example 0.25 above before and 0.75 below after gives
     * a = 0.25. Each step is swept in slices of at most 0.18 blocks, so speed 0.5 gives 3 box
     * checks.
     */
    private boolean trajectoryFrom(Vec3 start, Vec3 land, double vy, boolean lift) {
        TideMobility.Plan p = new TideMobility.Plan(land, vy, lift, 0);
        Vec3 pos = start, v = new Vec3(0, vy, 0);
        for (int tick = 0; tick < 65; tick++) {
            v = flightVelocity(pos, v, p, tick);
            Vec3 next = pos.m_82549_(v);
            if (v.f_82480_ < 0 && pos.f_82480_ >= land.f_82480_ && next.f_82480_ <= land.f_82480_) {
                double a = (pos.f_82480_ - land.f_82480_) / (pos.f_82480_ - next.f_82480_);
                Vec3 contact = pos.m_165921_(next, a);
                if (contact.m_82546_(land).m_165924_() < 0.48D && this.safeLanding(land, this.mob.m_5448_())) return true;
            }
            int slices = Math.max(1, (int)Math.ceil(v.m_82553_() / 0.18D));
            for (int j = 1; j <= slices; j++) if (!this.clear(this.box(pos.m_165921_(next, (double)j/slices)))) return false;
            pos = next; v = new Vec3(v.f_82479_*0.91D, (v.f_82480_-0.08D)*0.98D, v.f_82481_*0.91D);
            // Falling more than 2 blocks below the landing height can no longer reach it.
            if (pos.f_82480_ < land.f_82480_ - 2.0D && v.f_82480_ < 0) return false;
        }
        return false;
    }

    /**
     * Finds a standable cell within 4 blocks at the mob's height, within 12 blocks of the target
     * (144 squared), with an unblocked ray from 62 percent of the mob's height to the target's box
     * center. It walks to the nearest such cell that has a safe reachable path. Between repaths it
     * reports whether the current navigation is still running.
     */
    public boolean repositionForShot(LivingEntity target, long now) {
        if (now < this.nextPath) return !this.mob.m_21573_().m_26571_();
        this.nextPath = now + 12L;
        List<Vec3> firing = new ArrayList<>();
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            Vec3 p = new Vec3(Mth.m_14107_(this.mob.m_20185_()) + x + 0.5D, this.mob.m_20186_(), Mth.m_14107_(this.mob.m_20189_()) + z + 0.5D);
            if (p.m_82557_(this.mob.m_20182_()) < 0.2D || p.m_82557_(target.m_20182_()) > 144.0D || !this.safeLanding(p, target)) continue;
            Vec3 muzzle = p.m_82520_(0.0D, this.mob.m_20206_() * 0.62D, 0.0D);
            if (this.mob.m_9236_().m_45547_(new ClipContext(muzzle, target.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.mob)).m_6662_() == HitResult.Type.MISS) firing.add(p);
        }
        firing.sort(Comparator.comparingDouble(p -> p.m_82557_(this.mob.m_20182_())));
        for (Vec3 p : firing) {
            Path path = this.mob.m_21573_().m_7864_(BlockPos.m_274446_(p), 0);
            if (path != null && path.m_77403_() && this.safeCombatPath(path)) { this.mob.m_21573_().m_26536_(path, 1.1D); return true; }
        }
        return false;
    }

    /**
     * Rejects a path that goes below 3 blocks under the lower of mob and target, or 40 below the
     * mob without a target. It also rejects one step down of more than 40, unloaded nodes, fluid
     * at a node or under it, and the three listed block types underfoot.
     */
    private boolean safeCombatPath(Path path) {
        double floorLimit = this.mob.m_5448_() == null ? this.mob.m_20186_() - 40.0D : Math.min(this.mob.m_20186_(),this.mob.m_5448_().m_20186_()) - 3.0D;
        int previousY = Mth.m_14107_(this.mob.m_20186_());
        for (int i=0;i<path.m_77398_();i++) {
            BlockPos at=path.m_77375_(i).m_77288_();
            if (at.m_123342_() < floorLimit || previousY - at.m_123342_() > 40) return false;
            previousY=at.m_123342_();
            if (!this.mob.m_9236_().m_46805_(at)) return false;
            BlockState s=this.mob.m_9236_().m_8055_(at.m_7495_());
            if (!this.mob.m_9236_().m_6425_(at).m_76178_() || !s.m_60819_().m_76178_() || s.m_60713_(Blocks.f_50450_) || s.m_60713_(Blocks.f_50683_) || s.m_60713_(Blocks.f_50128_)) return false;
        }
        return true;
    }
    /**
     * Returns true while a patrol walk is under way. A walk ends when navigation finishes or after
     * 180 ticks, followed by a 30 to 80 tick pause; nextInt(51) yields 0 to 50. During the pause
     * the mob glances 3 blocks ahead within 25 degrees every 40 ticks. Up to 10 random
     * destinations are tried, each at three floor heights.
     */
    public boolean patrol(long now) {
        this.ensureHome();
        if (this.active() || this.mob.actions.busy() || now - this.lastCombat < 80L) { this.mob.m_21573_().m_26573_(); return false; }
        double radius = TideSettings.patrolRadius();
        if (this.patrolMoving) {
            if (this.mob.m_21573_().m_26571_() || now >= this.patrolNext) {
                this.mob.m_21573_().m_26573_();
                this.patrolMoving = false;
                this.patrolNext = now + 30L + this.mob.m_217043_().m_188503_(51);
            }
            return !this.mob.m_21573_().m_26571_();
        }
        if (now < this.patrolNext) {
            if (now % 40L == 0L) {
                float yaw = this.mob.m_146908_() + this.mob.m_217043_().m_188501_() * 50.0F - 25.0F;
                this.mob.m_21563_().m_24950_(this.mob.m_20185_() - Math.sin(Math.toRadians(yaw)) * 3.0D, this.mob.m_20188_(), this.mob.m_20189_() + Math.cos(Math.toRadians(yaw)) * 3.0D, 5.0F, 5.0F);
            }
            return false;
        }
        // Outside the patrol radius, destinations are drawn 1 to 3 blocks from home. Otherwise
        // they are drawn from 2 blocks up to the radius.
        boolean returning = this.mob.m_20182_().m_82546_(this.anchor).m_165924_() > radius;
        for (int attempt=0; attempt<10; attempt++) {
            double angle=this.mob.m_217043_().m_188500_()*Math.PI*2.0D, r = returning ? 1.0D + this.mob.m_217043_().m_188500_()*2.0D : 2.0D + this.mob.m_217043_().m_188500_()*Math.max(0.0D, radius-2.0D);
            int x=Mth.m_14107_(this.anchor.f_82479_ + Math.cos(angle)*r), z=Mth.m_14107_(this.anchor.f_82481_ + Math.sin(angle)*r);
            for (int dy=1; dy>=-1; dy--) {
                BlockPos floor=new BlockPos(x, Mth.m_14107_(this.anchor.f_82480_)+dy-1, z);
                if (!this.mob.m_9236_().m_46805_(floor)) continue;
                VoxelShape shape=this.mob.m_9236_().m_8055_(floor).m_60812_(this.mob.m_9236_(), floor);
                if (shape.m_83281_()) continue;
                Vec3 land=new Vec3(x+0.5D, floor.m_123342_()+shape.m_83297_(Direction.Axis.Y), z+0.5D);
                // Skips spots closer than about 1.7 blocks (3 squared) to the mob or 2 blocks to
                // the previous destination, so walks do not repeat in place.
                if (land.m_82557_(this.mob.m_20182_())<3.0D || this.patrolLast!=null && land.m_82557_(this.patrolLast)<4.0D || !this.safeLanding(land,null)) continue;
                this.navAttempts++;
                Path path=this.mob.m_21573_().m_7864_(BlockPos.m_274446_(land), 0);
                if (path!=null && path.m_77403_() && this.safePatrolPath(path)) {
                    this.navReachable++;
                    this.mob.m_21573_().m_26536_(path,0.65D);
                    this.patrolLast=land;
                    this.patrolTrips++;
                    this.patrolMoving=true;
                    this.patrolNext=now+180L;
                    return true;
                }
            }
        }
        // No usable destination found: wait 100 ticks before trying again.
        this.patrolNext=now+100L;
        return false;
    }
    /**
     * Patrol paths may step down at most one block per node and avoid fluid and one listed block
     * type underfoot.
     */
    private boolean safePatrolPath(Path path) {
        int y=this.mob.m_20183_().m_123342_();
        for (int i=0;i<path.m_77398_();i++) {
            Node node=path.m_77375_(i);
            if (y-node.f_77272_>1) return false;
            y=node.f_77272_;
            BlockPos at=node.m_77288_();
            if (!this.mob.m_9236_().m_46805_(at) || !this.mob.m_9236_().m_6425_(at).m_76178_() || this.mob.m_9236_().m_8055_(at.m_7495_()).m_60713_(Blocks.f_50450_)) return false;
        }
        return true;
    }

    /**
     * GROUND is the only phase in which tick plans and chase navigates. Every other phase is
     * driven by tickSpecial.
     */
    public enum Phase { GROUND, LEAP_CHARGE, LEAP_AIR, LIFT_CHARGE, LIFT_AIR, LANDING }
    /**
     * land is the target standing point and vertical the launch speed upward. lift selects lift
     * timing, the cooldown and the early push.
     */
    public record Plan(Vec3 land, double vertical, boolean lift, int flight) {}
}
