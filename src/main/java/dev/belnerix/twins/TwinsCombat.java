/*
 * Runs one brother's melee each server tick: it picks a move, starts it, then checks the strike
 * windows against the animation time. While idle, tick() counts down recovery, keeps the shared
 * encounter's target in step and scores candidate moves through choose(). It starts the winner
 * only if the encounter grants a reservation, and otherwise walks in through approach() and
 * direct(). While a move runs, strikeWindows() sweeps the striking limbs between the previous and
 * current tick, and reconsider() may cancel the swing once the target is out of reach. The
 * previous time, origin and yaw fields link one tick's sweep to the next, so begin() must reset
 * them before a swing's first tick.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.bosscore.BossCore;
import dev.belnerix.combat.GuardianStealth;
import dev.belnerix.orpheus.RequiemControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side timed melee for one brother. Strikes are evaluated from bone positions swept
 * over the animation time elapsed since the previous tick.
 */
public final class TwinsCombat {
    public final AloEntity self;

    public TwinsCombat(AloEntity self) {
        this.self = self;
    }

    /**
     * The move now playing, or null when idle; every per-move field below is only meaningful while
     * this is set.
     */
    public TwinsMoves.Move move;
    public boolean enabled = true;
    public long hits, attempts, starts, completed, canceled, misses, idleTicks, blockedTicks,
            pathPlans;
    public int moveIndex;
    /**
     * previousTime holds the animation seconds reached last tick, and recoveryRemaining counts
     * down in ticks before a new move may be chosen.
     */
    public double previousTime, recoveryRemaining, lastHitDistance;
    public Vec3 previousOrigin;
    public Vec3 pathGoal = Vec3.f_82478_;
    /**
     * burstUntil is cleared by every cancel, begin, target loss and failed path.
     */
    public long readyAt, burstReadyAt, burstUntil;
    public String role = "SOLO";
    public String lastMiss = "none";
    public String lastIncoming = "none";
    public final Map<String, Long> startsByClip = new LinkedHashMap<>();
    /**
     * nextPlan and nextChoice are world-tick deadlines for replanning and re-choosing; actionHits
     * counts effective hits of the current move only.
     */
    private long nextPlan, nextChoice, actionHits;
    private boolean directApproach;
    private Vec3 plannedTarget = Vec3.f_82478_;
    private double approachSpeed = 1.0;
    private float previousYaw, initialYaw;
    private boolean trackingWindup;
    private UUID actionTarget;
    private int unreachableTicks;
    public long whiffRecoveries;
    /** Last move started; choosing it again right away is penalized. */
    private TwinsMoves.Move lastMove;
    /**
     * Window index to the UUIDs already struck in that window, so each target takes at most one
     * hit per window of a move.
     */
    private final Map<Integer, Set<UUID>> hitByWindow = new HashMap<>();

    public TwinsEncounter encounter() {
        return TwinsWorldData.get(self.m_20194_()).resolve(self);
    }

    /**
     * Clears all per-move state and, when a server exists, hands the brother's reservation back to
     * the encounter at the current tick.
     */
    public void cancel() {
        move = null;
        trackingWindup = false;
        actionTarget = null;
        unreachableTicks = 0;
        hitByWindow.clear();
        // A canceled swing drops its burst window.
        burstUntil = 0L;
        if (self.m_20194_() != null) encounter().release(self, self.m_9236_().m_46467_());
    }

    /** Combat root canceled the active animation rather than this tactic naturally completing it. */
    public void interrupted() {
        // Only a running move counts as canceled here; the recovery floor of 6 ticks applies
        // either way.
        if (move != null) {
            canceled++;
            lastMiss = "root_blocked";
        }
        recoveryRemaining = Math.max(recoveryRemaining, 6.0);
        cancel();
    }

    /**
     * Accepts targets that are present, not hidden, alive and in the same level. It rejects allies
     * and anything BossCore refuses, and also excludes players in creative or spectator mode.
     */
    private boolean legal(LivingEntity target) {
        return target != null && !GuardianStealth.hidden(target) && target.m_6084_()
                && target.m_9236_() == self.m_9236_() && !self.m_7307_(target)
                && BossCore.legal(self, target) && (!(target instanceof Player player)
                        || !player.m_7500_() && !player.m_5833_());
    }

    public void tick() {
        if (!(self.m_9236_() instanceof ServerLevel level) || !self.m_6084_()) return;
        TwinsEncounter encounter = encounter();
        long now = level.m_46467_();
        if (TwinsLifecycle.roar(self)) {
            if (move != null) cancel();
            role = "ROAR";
            return;
        }
        if (!enabled) {
            if (move != null) {
                cancel();
                self.halt();
            }
            return;
        }
        // With no move of its own and another animation playing, the brother does nothing this
        // tick.
        if (move == null && self.manualAnimation()) return;
        LivingEntity target = BossCore.target(self);
        if (move != null) {
            if (GuardianStealth.hidden(self.m_5448_())) {
                cancel();
                self.halt();
                self.m_6710_(null);
                return;
            }
            // The clip ended or was replaced. Finishing within 0.15 s of the move's finish counts
            // as completed, and the move's own recovery then replaces any remainder.
            if (!self.manualAnimation() || !self.currentAnimation().equals(move.clip())) {
                if (previousTime >= move.finish() - 0.15) completed++;
                else canceled++;
                if (actionHits == 0) misses++;
                recoveryRemaining = move.recovery();
                cancel();
                // Both deadlines are set to now so the next idle tick can choose and plan at once.
                nextChoice = now;
                nextPlan = now;
                return;
            }
            self.animationRate(TwinsMoves.rate(self, move));
            double time = self.animationSeconds();
            strikeWindows(time);
            // The previous time, origin and yaw are stored only when the move survives, because
            // reconsider() may already have canceled it.
            if (reconsider(target, time, now)) return;
            previousTime = time;
            previousOrigin = self.m_20182_();
            previousYaw = self.m_146908_();
            return;
        }
        // Another animation owns the entity; idle without touching recovery.
        if (self.manualAnimation()) return;
        // Recovery drains by 1 per tick, or 1.25 while TwinsRevenge is active, so a 6-tick
        // recovery ends after 5 ticks.
        recoveryRemaining = Math.max(0, recoveryRemaining - (TwinsRevenge.active(self) ? 1.25 : 1));
        if (!legal(target)) {
            BossCore.idle(self);
            burstUntil = 0L;
            role = "NO_TARGET";
            return;
        }
        // A new target restarts the shared tactics state and the world data is updated, so both
        // brothers switch together.
        if (!target.m_20148_().equals(encounter.target)) {
            encounter.target = target.m_20148_();
            encounter.tactics.reset();
            TwinsWorldData.get(self.m_20194_()).m_77762_();
        }
        self.m_21563_().m_24960_(target, 25, 25);
        TwinsDamage.First first = encounter.firstHits.get(target.m_20148_());
        // Duel mode: the brother's first hit on this target landed within the last 40 ticks while
        // the encounter is DUAL. The remaining ticks become choose()'s time budget, for example 40
        // - 15 = 25 ticks.
        boolean duel = first != null && !first.brother().equals(self.m_20148_())
                && now - first.tick() <= 40 && encounter.state.equals("DUAL");
        if (recoveryRemaining <= 0 && (now >= nextChoice || duel)) {
            // Re-evaluate the choice every few ticks, or at once to follow up the brother's hit.
            nextChoice = now + 3;
            Choice choice = choose(target, duel ? (int) (40 - (now - first.tick())) : -1);
            if (choice != null && self.m_142582_(target)) {
                TwinsMoves.Move selected = choice.move();
                double rate = TwinsMoves.rate(self, selected);
                // Seconds are converted to ticks at 20 per second, divided by the play rate. A
                // first window at 0.5 s with rate 1.25 gives ceil(8.0) = 8 ticks, and a finish at
                // 1.2 s gives ceil(19.2) = 20 ticks.
                int window = (int) Math.ceil(choice.aim().firstWindow() * 20 / rate);
                int duration = (int) Math.ceil(selected.finish() * 20 / rate);
                AloEntity partner = encounter.partner(self);
                // No move starts while a living brother stands within 1.25 blocks.
                boolean liveOverlap = partner != null && partner.m_6084_()
                        && self.m_20280_(partner) < 1.5625;
                // The encounter must grant the time slot before the yaw is committed and the clip
                // starts, so a refused reservation leaves the brother unturned.
                if (!liveOverlap && encounter.reserve(self, now, duration, window)) {
                    self.m_146922_(choice.aim().yaw());
                    self.f_20883_ = self.m_146908_();
                    self.m_5616_(self.m_146908_());
                    // begin() clears trackingWindup, so it is set again right after; moves started
                    // elsewhere through begin() are not steered.
                    begin(selected);
                    trackingWindup = true;
                    initialYaw = self.m_146908_();
                    lastMove = selected;
                    moveIndex++;
                    return;
                }
                if (liveOverlap) blockedTicks++;
            }
        }
        // The squared distance below 12 means within about 3.46 blocks without swinging.
        if (self.m_20280_(target) < 12) idleTicks++;
        approach(target, encounter, now);
        face(target);
    }

    private record Choice(TwinsMoves.Move move, TwinsMoves.Aim aim, double score) {}

    /**
     * Returns the lowest-scoring reachable move, or null when tactics has no velocity estimate yet
     * or nothing qualifies. A duel value below zero means no follow-up budget.
     */
    private Choice choose(LivingEntity target, int duel) {
        TwinsEncounter encounter = encounter();
        Vec3 velocity = encounter.tactics.targetVelocity(self, target, encounter, self.m_9236_().m_46467_());
        if (!encounter.tactics.velocityReady()) return null;
        // Moving targets get a different move preference than standing ones.
        List<TwinsMoves.Move> preference = velocity.m_165924_() > .08 ? List.of(TwinsMoves.JABS,
                TwinsMoves.ROUND, TwinsMoves.PUNCH, TwinsMoves.BACK) : self.isAde()
                ? List.of(TwinsMoves.PUNCH, TwinsMoves.JABS, TwinsMoves.BACK, TwinsMoves.ROUND,
                        TwinsMoves.BOX)
                : List.of(TwinsMoves.JABS, TwinsMoves.BOX, TwinsMoves.ROUND,
                        TwinsMoves.PUNCH, TwinsMoves.BACK);
        Choice best = null;
        // The list index adds 0.14 per place, so earlier moves are preferred unless their start is
        // much slower.
        for (int moveOrder = 0; moveOrder < preference.size(); moveOrder++) {
            TwinsMoves.Move candidate = preference.get(moveOrder);
            TwinsMoves.Aim aim = TwinsMoves.aim(self, target, candidate, 0, velocity);
            // The aim must reach the target no later than the candidate's opening window
            // (the second window for BOX and JABS).
            if (aim == null || aim.miss() > .09 || aim.firstWindow() > candidate.windows()
                    .get(candidate == TwinsMoves.BOX || candidate == TwinsMoves.JABS ? 1 : 0)
                            .begin() + .001) {
                continue;
            }
            // BOX needs a near-still target with at least half its height covered.
            boolean underRaised = candidate == TwinsMoves.BOX
                    && (velocity.m_165924_() > .05
                            || TwinsMoves.heightCoverage(self, target, candidate) < .5);
            if (underRaised) continue;
            // A slow contact against a moving target is skipped unless the target comes closer.
            double startTicks = aim.firstWindow() * 20 / TwinsMoves.rate(self, candidate);
            // A start above 10 ticks against a target moving faster than 0.08 is kept only if the
            // target's velocity points toward the brother at 0.04 or more along the line between
            // them.
            if (velocity.m_165924_() > .08 && startTicks > 10) {
                Vec3 away = target.m_20182_().m_82546_(self.m_20182_()).m_82542_(1, 0, 1);
                if (velocity.m_82526_(away.m_82541_()) > -.04) continue;
            }
            double repeat = candidate == lastMove ? .42 : 0;
            // Lower is better. JABS at index 0 with 10 start ticks repeated from last time scores
            // 0 + 0.04 + 0.42 = 0.46, so PUNCH at index 2 with 6 ticks (0.28 + 0.024 = 0.304)
            // wins.
            double score = moveOrder * .14 + startTicks * .004 + repeat;
            // In a duel, a move that lands inside the budget gets a -1.5 bonus, which outweighs
            // any ordering, and one that lands too late gets +0.8.
            if (duel >= 0) score += startTicks <= duel ? -1.5 + startTicks * .012 : .8;
            if (best == null || score < best.score()) best = new Choice(candidate, aim, score);
        }
        if (best == null) lastMiss = "no_reachable_authored_contact";
        return best;
    }

    /**
     * Turns toward the target on the horizontal plane by at most 12 degrees per tick and aligns
     * the body and head yaw with it.
     */
    private void face(LivingEntity target) {
        float yaw = (float) Math.toDegrees(Math.atan2(self.m_20185_() - target.m_20185_(),
                target.m_20189_() - self.m_20189_()));
        self.m_146922_(Mth.m_14148_(self.m_146908_(), yaw, 12));
        self.f_20883_ = self.m_146908_();
        self.m_5616_(self.m_146908_());
    }

    private void approach(LivingEntity target, TwinsEncounter encounter, long now) {
        // Replanning is skipped before the 6-tick deadline while the target stays within 1.5
        // blocks of where it was planned. A direct walk must also still succeed toward the goal
        // shifted by the target's movement.
        if (now < nextPlan && target.m_20182_().m_82557_(plannedTarget) < 2.25
                && (!directApproach || direct(target, pathGoal.m_82549_(target.m_20182_()
                        .m_82546_(plannedTarget))))) return;
        nextPlan = now + 6;
        pathPlans++;
        TwinsTactics.Plan plan = encounter.tactics.plan(self, target, encounter, now);
        role = plan.role().name();
        pathGoal = plan.point();
        plannedTarget = target.m_20182_();
        approachSpeed = plan.speed();
        directApproach = false;
        // QUEUE plans count as blocked and never take the straight-line shortcut, so queued
        // brothers always go through navigation.
        if (plan.role() == TwinsTactics.Role.QUEUE) blockedTicks++;
        if (plan.role() != TwinsTactics.Role.QUEUE && direct(target, pathGoal)) {
            directApproach = true;
            return;
        }
        if (plan.path() != null) self.m_21573_().m_26536_(plan.path(), plan.speed());
        else {
            self.m_21573_().m_26573_();
            lastMiss = "no_walkable_approach";
            burstUntil = 0L;
        }
    }

    /** Walks straight to a nearby point that has solid footing and a clear path. */
    private boolean direct(LivingEntity target, Vec3 point) {
        // Refuses when the point is more than 3.5 blocks away horizontally, more than 1.1 blocks
        // off vertically, or the target fails the visibility check.
        Vec3 delta = point.m_82546_(self.m_20182_());
        if (delta.m_165924_() > 3.5 || Math.abs(delta.f_82480_) > 1.1 || !self.m_142582_(target)) return false;
        // The block 0.1 below the point must have a non-empty collision shape, and the brother's
        // box moved by the full offset must be free of collisions.
        BlockPos stand = BlockPos.m_274561_(point.f_82479_, point.f_82480_ - .1, point.f_82481_);
        if (self.m_9236_().m_8055_(stand).m_60812_(self.m_9236_(), stand).m_83281_()
                || !self.m_9236_().m_45756_(self, self.m_20191_().m_82369_(delta))) return false;
        // Navigation is stopped so that the direct move-control order is not overridden by an
        // older path.
        self.m_21573_().m_26573_();
        self.m_21566_().m_6849_(point.f_82479_, point.f_82480_, point.f_82481_, approachSpeed);
        return true;
    }

    public void steerWindup() {
        // Steering runs only for moves started from tick(), and only while the clip plays and the
        // target is legal and not frozen by RequiemControl.
        if (!trackingWindup || move == null || !self.currentAnimation().equals(move.clip())
                || RequiemControl.frozen(self) || !legal(self.m_5448_())) return;
        double time = self.animationSeconds();
        double next = time;
        // The heading is held from 0.14 s before each window until its end, so limbs sweep along
        // the yaw they were aimed with.
        if (move.windows().stream().anyMatch(window -> next >= window.begin() - .14 && next
                <= window.end())) return;
        TwinsEncounter encounter = encounter();
        Vec3 velocity = encounter.tactics.targetVelocity(self, self.m_5448_(), encounter,
                self.m_9236_().m_46467_());
        TwinsMoves.Aim aim = TwinsMoves.aim(self, self.m_5448_(), move, time, velocity);
        if (aim == null) return;
        // The turn is measured from the yaw at start and clamped to ±40 degrees, so a target
        // circling behind cannot drag the swing around; beyond 48 degrees reconsider() cancels it.
        float turn = Mth.m_14036_(Mth.m_14177_(aim.yaw() - initialYaw), -40, 40);
        self.turnAction(initialYaw + turn, 5.5f);
    }

    /**
     * Resets the sweep baseline to time zero at the current position and yaw, and records the
     * target at start so reconsider() can detect a switch.
     */
    public void begin(TwinsMoves.Move selected) {
        move = selected;
        trackingWindup = false;
        hitByWindow.clear();
        previousTime = 0;
        previousOrigin = self.m_20182_();
        previousYaw = self.m_146908_();
        initialYaw = previousYaw;
        actionHits = 0;
        burstUntil = 0;
        unreachableTicks = 0;
        actionTarget = self.m_5448_() == null ? null : self.m_5448_().m_20148_();
        self.play(selected.clip(), false);
        self.animationRate(TwinsMoves.rate(self, selected));
        starts++;
        startsByClip.merge(selected.clip(), 1L, Long::sum);
    }

    private record Segment(Vec3 from, Vec3 to) {}

    /** Cancels the running move once the target has been out of reach for two ticks and the
     *  move can still be recovered. */
    private boolean reconsider(LivingEntity target, double time, long now) {
        // The first failing check gives the reason: loss, switch, occlusion, an aim miss above
        // 0.22 (looser than the 0.09 needed to start), or more than 48 degrees off the starting
        // yaw.
        String reason = null;
        if (!legal(target)) reason = "target_lost";
        else if (actionTarget != null && !actionTarget.equals(target.m_20148_()))
            reason = "target_changed";
        else if (!self.m_142582_(target)) reason = "target_occluded";
        else {
            Vec3 velocity = encounter().tactics.targetVelocity(self, target, encounter(), now);
            TwinsMoves.Aim aim = TwinsMoves.aim(self, target, move, time, velocity);
            if (aim == null || aim.miss() > .22) reason = "target_left_reach";
            else if (Math.abs(Mth.m_14177_(aim.yaw() - initialYaw)) > 48)
                reason = "target_behind_swing";
        }
        if (reason == null) {
            unreachableTicks = 0;
            return false;
        }
        unreachableTicks++;
        // One bad tick is tolerated, and moves that TwinsMoves says cannot be recovered at this
        // time always play on.
        if (unreachableTicks < 2 || !TwinsMoves.canRecover(move, time)) return false;
        // A move that already hit and is past its last window plays out while the target stays close.
        if (actionHits > 0 && time > move.windows().get(move.windows().size() - 1).end()
                && legal(target) && self.m_20280_(target) < 9) return false;
        canceled++;
        whiffRecoveries++;
        if (actionHits == 0) misses++;
        lastMiss = reason;
        recoveryRemaining = Math.max(recoveryRemaining, 6);
        cancel();
        self.halt();
        // Choosing waits 6 more ticks while planning runs at once, so the brother repositions
        // before swinging again.
        nextChoice = now + 6;
        nextPlan = now;
        if (legal(target)) {
            approach(target, encounter(), now);
            face(target);
        }
        return true;
    }

    /**
     * Gives the world position of a bone at animation time time. The brother's origin and yaw are
     * interpolated between last tick and now by how far time lies between previousTime and end.
     * With previousTime 0.40, end 0.50 and time 0.45 the fraction is 0.5, so the origin is
     * halfway.
     */
    private Vec3 contact(String bone, double time, double end, boolean inner) {
        // When no time has passed since previousTime, the fraction is 1 and the current pose is
        // used.
        double fraction = end > previousTime ? Mth.m_14008_((time - previousTime) / (end - previousTime),
                0, 1) : 1;
        Vec3 origin = previousOrigin.m_165921_(self.m_20182_(), fraction);
        float yaw = Mth.m_14189_((float) fraction, previousYaw, self.m_146908_());
        Vec3 local = inner ? TwinsMoves.inner(move.clip(), bone, time)
                : TwinsMoves.limb(move.clip(), bone, time);
        // The bone offset from TwinsMoves is rotated about the vertical axis by the negated yaw in
        // radians and added to the interpolated origin.
        return origin.m_82549_(local.m_82524_((float) -Math.toRadians(yaw)));
    }

    /** Sweeps each striking limb through the part of every window passed since the last tick. */
    private void strikeWindows(double time) {
        for (int index = 0; index < move.windows().size(); index++) {
            TwinsMoves.Window window = move.windows().get(index);
            // Only the overlap of the window with the time from previousTime to time is swept, so
            // a window crossed between two ticks is still checked.
            if (time < window.begin() || previousTime > window.end()) continue;
            double start = Math.max(window.begin(), previousTime);
            double end = Math.min(window.end(), time);
            if (end < start) continue;
            Set<UUID> done = hitByWindow.computeIfAbsent(index, ignored -> new HashSet<>());
            for (String bone : window.limbs()) {
                // One sample per 0.0167 s, clamped to 1 through 6. An overlap of 0.05 s gives
                // ceil(2.99) = 3 slices and therefore 9 segments.
                int samples = Math.max(1, Math.min(6, (int) Math.ceil((end - start) / .0167)));
                List<Segment> segments = new ArrayList<>(samples * 3);
                AABB bounds = null;
                for (int sample = 0; sample < samples; sample++) {
                    double t0 = start + (end - start) * sample / samples;
                    double t1 = start + (end - start) * (sample + 1) / samples;
                    Vec3 a = contact(bone, t0, time, false);
                    Vec3 b = contact(bone, t1, time, false);
                    Vec3 ia = contact(bone, t0, time, true);
                    Vec3 ib = contact(bone, t1, time, true);
                    // Outer path, inner path and the limb between them at the slice end.
                    for (Segment segment : new Segment[] {new Segment(a, b), new Segment(ia, ib),
                            new Segment(b, ib)}) {
                        segments.add(segment);
                        AABB part = new AABB(segment.from(), segment.to());
                        bounds = bounds == null ? part : bounds.m_82367_(part);
                    }
                }
                double radius = TwinsMoves.radius(bone);
                // TwinsNetwork.wind receives the outer path's start and end over this overlap, the
                // bone radius, and whether the bone name ends in "foot".
                TwinsNetwork.wind(self, contact(bone, start, time, false), contact(bone, end,
                        time, false), radius, bone.endsWith("foot"));
                // The candidates are gathered once from the union of all segment boxes grown by
                // the radius, and are then tested segment by segment.
                for (LivingEntity target : self.m_9236_().m_6443_(LivingEntity.class, bounds
                        .m_82400_(radius), this::legal)) {
                    // Only players and the current target can be struck; other legal mobs caught
                    // in the sweep are ignored.
                    if (done.contains(target.m_20148_()) || !(target instanceof Player)
                            && target != self.m_5448_()) continue;
                    AABB box = target.m_20191_().m_82400_(radius);
                    boolean crossed = false;
                    Vec3 touched = null;
                    for (Segment segment : segments) {
                        // A segment counts if either end lies inside the target box grown by the
                        // radius, or the segment passes through it; the first match supplies the
                        // contact point.
                        if (box.m_82390_(segment.from()) || box.m_82390_(segment.to())
                                || box.m_82371_(segment.from(), segment.to()).isPresent()) {
                            crossed = true;
                            touched = segment.to();
                            break;
                        }
                    }
                    if (!crossed) {
                        lastMiss = "outside_limb_sweep";
                        continue;
                    }
                    // The ray runs from 1.4 above the feet to the contact point, and any block
                    // collider in between counts as an obstruction, not just the visibility check.
                    if (!self.m_142582_(target) || self.m_9236_().m_45547_(new ClipContext(self
                            .m_20182_().m_82520_(0, 1.4, 0), touched, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, self)).m_6662_() != HitResult.Type.MISS) {
                        lastMiss = "solid_obstruction";
                        continue;
                    }
                    // The target is marked before damage is applied, so a rejected strike is not
                    // retried in the same window either.
                    done.add(target.m_20148_());
                    attempts++;
                    if (TwinsDamage.strike(self, target).effective()) {
                        hits++;
                        actionHits++;
                        lastHitDistance = self.m_20270_(target);
                        lastMiss = "hit";
                        TwinsAfflictions.onHit(self, target, move);
                    } else lastMiss = "damage_rejected_or_iframe";
                }
            }
        }
    }
}
