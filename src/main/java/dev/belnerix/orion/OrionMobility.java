/*
 * Decides each tick whether Orion backs away from nearby players, sidesteps a bow draw aimed at
 * it, or hands off to the shadow shift, and then drives the chosen move until it ends. tick is the
 * single entry point: it refreshes per-player draw tracking, runs an active shift, and otherwise
 * either starts a move or advances the one in progress. start searches candidate routes through
 * route, support and clearBox. Moves and shifts both end in finished, which sets the rearm and
 * bow-ready cooldowns and opens a retaliation window. A successful start sets preferShift, so the
 * next retreat or dodge tries the shift first; a successful shift clears it again.
 */
package dev.belnerix.orion;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.combat.GuardianStealth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// The complete lifecycle for Orion's event-timed mobility. Volitional retreat and
// reactive draw-timed dodge are one owner.

public final class OrionMobility {
    private final OrionEntity o;
    public final OrionShadowShift shift;
    public boolean shifting() { return shift.active(); }
    public void cancelShift() { shift.cancel(); }
    private boolean movingBow;
    /**
     * Ticks of horizontal stepping left: start sets 14 for a retreat and 10 for a dodge.
     */
    private int remaining;
    /**
     * Tick budget for a jumped move once stepping ends; it counts down only while Orion is off the
     * ground.
     */
    private int airborne;
    private Vec3 direction = Vec3.f_82478_;
    private Vec3 destination = Vec3.f_82478_;
    private double speed;
    private boolean nearArmed = true;
    private long rearmAt;
    private String clip = "Orion_Escape";
    /**
     * The first entry marks a draw already seen; drawTicks holds each player's last use count;
     * pendingDraws holds the tick until which a draw counts as a threat.
     */
    private final Set<UUID> drawHandled = new HashSet<>();
    private final Map<UUID, Integer> drawTicks = new HashMap<>();
    private final Map<UUID, Long> pendingDraws = new HashMap<>();
    private long bowReadyAt;
    /**
     * While set, no new retreat or dodge starts; it clears on onAttackReleased or once
     * retaliationUntil passes.
     */
    private boolean bowRetaliationPending;
    public void onAttackReleased() { bowRetaliationPending = false; }
    public long lastRetreatTick = -1;
    private boolean preferShift;
    private long motionDeadline;
    private long retaliationUntil;
    public long escapes;
    public long dodges;
    public long rejected;

    public OrionMobility(OrionEntity o) {
        this.o = o;
        this.shift = new OrionShadowShift(o);
    }

    public boolean active() { return shift.active() || remaining > 0 || airborne > 0; }
    public String clip() { return clip; }

    /**
     * Scaling the velocity by (0, 1, 0) stops horizontal motion but keeps any fall or jump in
     * progress.
     */
    public void clear() {
        shift.cancel();
        airborne = 0;
        remaining = 0;
        rearmAt = 0;
        o.m_20256_(o.m_20184_().m_82542_(0, 1, 0));
        drawHandled.clear();
        drawTicks.clear();
        pendingDraws.clear();
        bowReadyAt = 0;
        bowRetaliationPending = false;
        nearArmed = true;
        preferShift = false;
    }

    /**
     * Ending at tick 1000 rearms retreats at 1012, delays dodges until at least 1012 and holds off
     * new moves until 1100 unless an attack is released.
     */
    private void finished(long now) {
        airborne = 0;
        remaining = 0;
        rearmAt = now + 12;
        bowReadyAt = Math.max(bowReadyAt, now + 12);
        bowRetaliationPending = true;
        retaliationUntil = now + 100;
        if (o.combat.attack == OrionCombat.Attack.NONE) o.animate("Orion_Bow_Ready", true);
    }

    /**
     * When the shift refuses the request, no state changes and the caller can try another option.
     */
    private boolean shift(LivingEntity target, String reason, long now) {
        if (!shift.request(target, reason)) return false;
        preferShift = false;
        bowRetaliationPending = true;
        retaliationUntil = now + 100;
        rearmAt = now + 28;
        return true;
    }

    /**
     * Returns true while Orion is moving or shifting this tick, and false when it is idle or a
     * move has just finished.
     */
    public boolean tick(LivingEntity target, boolean canDodge) {
        long now = o.m_9236_().m_46467_();
        List<Player> threats = new ArrayList<>();
        Set<UUID> drawing = new HashSet<>();
        for (Player p : o.m_9236_().m_6907_()) {
            if (!valid(p) || o.m_20280_(p) >= 2304 || !p.m_6117_()
                || !(p.m_21211_().m_41720_() instanceof BowItem)) continue;
            UUID id = p.m_20148_();
            int used = p.m_21252_();
            drawing.add(id);
            Integer previous = drawTicks.put(id, used);
            // A use count lower than last tick means the bow was released and drawn again, so the
            // draw is treated as new.
            if (previous != null && used < previous) { drawHandled.remove(id); pendingDraws.remove(id); }
            if (used < 16 || !o.m_142582_(p)) continue;
            // The drawing player must also currently be aiming at this bounding
            // box; a side or shoulder draw is not allowed to move Orion.
            Vec3 aim = o.m_20191_().m_82399_().m_82546_(p.m_146892_()).m_82541_();
            if (p.m_20154_().m_82526_(aim) < 0.96) continue;
            // This is an event, not a standing condition. A freshly observed draw
            // opens an eight-tick window during which it counts as a threat.
            if (drawHandled.add(id) && !active() && !bowRetaliationPending) pendingDraws.put(id, now + 8);
            // Example: a draw first seen at tick 500 stays a threat through tick 508.
            if (pendingDraws.getOrDefault(id, -1L) >= now) threats.add(p);
        }
        // Forget players who are no longer drawing a bow.
        drawHandled.retainAll(drawing);
        drawTicks.keySet().retainAll(drawing);
        // Expired windows are dropped here as well, so they do not build up.
        pendingDraws.entrySet().removeIf(e -> !drawing.contains(e.getKey()) || e.getValue() < now);

        if (bowRetaliationPending && now >= retaliationUntil) bowRetaliationPending = false;

        if (shift.active()) {
            if (!shift.tick(target)) {
                finished(now);
                return false;
            }
            return true;
        }

        // Idle: no shift, no stepping and no airborne time left, so a new move may start.
        if (remaining <= 0 && airborne <= 0) {
            nearArmed = now >= rearmAt;
            LivingEntity close = null;
            // Only something within 5 qualifies; because the test is <=, a player at exactly the
            // same distance replaces the target.
            double nearest = 5;
            if (o.combat.validTarget(target)) {
                double d = OrionRange.distance(o, target);
                if (d <= nearest) { nearest = d; close = target; }
            }
            for (Player p : o.m_9236_().m_6907_()) {
                if (!valid(p)) continue;
                double d = OrionRange.distance(o, p);
                if (d <= nearest) { nearest = d; close = p; }
            }
            if (close != null && nearArmed && !bowRetaliationPending && o.m_20096_()) {
                if (preferShift && shift(target, "alternating_retreat", now)) {
                    lastRetreatTick = now;
                    return true;
                }
                boolean moved = start(o.m_20182_().m_82546_(close.m_20182_()), 8.0, false);
                // A failed attempt rearms after 10 ticks instead of 20, so a blocked retreat is
                // retried sooner.
                rearmAt = now + (moved ? 20 : 10);
                nearArmed = false;
                if (moved) { escapes++; lastRetreatTick = now; return true; }
                if (shift(target, "retreat_route_blocked", now)) {
                    lastRetreatTick = now;
                    return true;
                }
            }
            // Retreating takes precedence: dodges are only considered when no retreat or shift
            // started above.
            if (!canDodge || bowRetaliationPending || now < bowReadyAt) return false;
            for (Player p : threats) {
                pendingDraws.remove(p.m_20148_()); // a dodge attempt consumes the pending draw
                if (preferShift && shift(target, "alternating_bow_dodge", now)) return true;
                Vec3 toward = p.m_20182_().m_82546_(o.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                // side is the horizontal direction toward the player turned a quarter turn; both
                // sides are tried, then moving straight away.
                Vec3 side = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
                if (start(side, 5.0, true) || start(side.m_82490_(-1), 5.0, true)
                    || start(o.m_20182_().m_82546_(p.m_20182_()), 5.0, true)) {
                    dodges++;
                    // The 40-tick bowReadyAt covers the move's own 40-tick deadline, so dodges
                    // cannot chain back to back.
                    bowReadyAt = now + 40;
                    bowRetaliationPending = true;
                    return true;
                }
                if (shift(target, "bow_dodge_routes_blocked", now)) {
                    bowReadyAt = now + 40;
                    bowRetaliationPending = true;
                    return true;
                }
            }
            return false;
        }

        // Stepping: the deadline set in start ends the move even if stepping never completes.
        if (now >= motionDeadline) { finished(now); return false; }
        o.m_21573_().m_26573_();
        Vec3 v = o.m_20184_();
        Vec3 left = destination.m_82546_(o.m_20182_()).m_82542_(1, 0, 1);
        // The step is capped by the distance left, so the last step lands on the destination
        // instead of overshooting it.
        Vec3 step = direction.m_82490_(Math.min(speed, left.m_82553_()));
        if (remaining > 0 && !o.f_19862_ && left.m_82526_(direction) > 0.01
            && clearBox(o.m_20191_().m_82369_(step).m_82363_(0, Math.max(0, v.f_82480_), 0))) {
            o.m_20256_(step.m_82520_(0, v.f_82480_, 0));
            remaining--;
        } else {
            // Small obstructions at the end of the route are not collisions; only
            // an obstruction while more than 0.75 blocks remain counts as one.
            boolean obstructed = remaining > 0 && left.m_82553_() > 0.75
                && (o.f_19862_ || !clearBox(o.m_20191_().m_82369_(step).m_82363_(0, Math.max(0, v.f_82480_), 0)));
            remaining = 0;
            o.m_20256_(new Vec3(0, v.f_82480_, 0));
            if (obstructed) {
                airborne = 0;
                if (shift(target, movingBow ? "bow_dodge_collision" : "retreat_collision", now)) return true;
            }
        }
        // On the ground the airborne budget clears at once; in the air it drops by one per tick
        // once stepping is over.
        if (remaining == 0 && (o.m_20096_() || --airborne <= 0)) airborne = 0;
        if (active()) return true;
        finished(now);
        return false;
    }

    private boolean valid(Player p) {
        // Excludes hidden players and anyone 8 or more blocks above or below Orion.
        return !GuardianStealth.hidden(p)
            && p.m_6084_() && !p.m_7500_() && !p.m_5833_() && Math.abs(p.m_20186_() - o.m_20186_()) < 8;
    }

    /**
     * Every block position the box covers must be loaded and free of fluid, and the box must also
     * pass the final world collision test.
     */
    private boolean clearBox(AABB box) {
        if (!o.m_9236_().m_6857_().m_61935_(box)) return false;
        for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            if (!o.m_9236_().m_46805_(p) || !o.m_9236_().m_6425_(p).m_76178_()) return false;
        }
        return o.m_9236_().m_45756_(o, box);
    }

    /**
     * Samples four foot points at 48 percent of the width, 0.2 below the position; each must be
     * loaded, dry and on a block with a collision shape.
     */
    private boolean support(Vec3 p) {
        double half = o.m_20205_() * 0.48;
        for (double x : new double[] {-half, half}) for (double z : new double[] {-half, half}) {
            BlockPos foot = BlockPos.m_274446_(p.m_82520_(x, -0.2, z));
            if (!o.m_9236_().m_46805_(foot) || !o.m_9236_().m_6425_(foot).m_76178_() || o.m_9236_().m_8055_(foot).m_60812_(o.m_9236_(), foot).m_83281_()) return false;
        }
        return true;
    }

    private boolean route(Vec3 d, double distance, boolean jump, boolean dodge) {
        // A jumped retreat needs 2.1 of headroom along the route, a jumped dodge 0.65 and a walk
        // none.
        double rise = !jump ? 0 : dodge ? 0.65 : 2.1;
        // Samples every 0.25 along the path, so a distance of 8 gives 33 checks from t = 0 to t =
        // 8.
        for (double t = 0; t <= distance + 0.001; t += 0.25) {
            Vec3 delta = d.m_82490_(Math.min(t, distance));
            Vec3 p = o.m_20182_().m_82549_(delta);
            if (!BossCore.of(o).combatContains(p) || !support(p) || !clearBox(o.m_20191_().m_82383_(delta).m_82363_(0, rise, 0))) return false;
        }
        return support(o.m_20182_().m_82549_(d.m_82490_(distance)));
    }

    private boolean start(Vec3 wanted, double distance, boolean dodge) {
        // Orion only starts a move from the ground.
        if (!o.m_20096_()) return false;
        Vec3 flat = wanted.m_82542_(1, 0, 1).m_82541_();
        // Without a horizontal component, fall back to moving away from where
        // Orion is facing.
        if (flat.m_82556_() < 0.5) flat = o.m_20154_().m_82542_(-1, 0, -1).m_82541_();
        if (flat.m_82556_() < 0.5) return false;
        // Candidates run full, three-quarter and half length, jumping before walking, straight
        // before turned by 0.55 or 1 in either direction; the first clear one of the 30 wins.
        for (double length : new double[] {distance, distance * 0.75, distance * 0.5})
        for (boolean jump : new boolean[] {true, false})
        for (float angle : new float[] {0, 0.55f, -0.55f, 1, -1}) {
            Vec3 d = flat.m_82524_(angle);
            if (!route(d, length, jump, dodge)) continue;
            movingBow = dodge;
            destination = o.m_20182_().m_82549_(d.m_82490_(length));
            direction = d;
            remaining = dodge ? 10 : 14;
            airborne = jump ? 20 : 0;
            // A full retreat moves 8 / 14, about 0.57 per tick, and a full dodge 5 / 10 = 0.5.
            speed = length / remaining;
            clip = jump ? (dodge ? "Orion_Sidestep" : "Orion_Escape") : "Walk_Backward_with_Bow_1";
            preferShift = true;
            // A fixed deadline bounds every move, so an aborted move still
            // completes instead of leaving the movement controller running.
            motionDeadline = o.m_9236_().m_46467_() + 40;
            // The retaliation window runs 100 ticks past the deadline, so it still covers a move
            // that ends late.
            retaliationUntil = motionDeadline + 100;
            o.m_21573_().m_26573_();
            // A jump gets an upward kick of 0.55 for a retreat or 0.25 for a dodge; a walk keeps
            // the current vertical velocity.
            o.m_20256_(d.m_82490_(speed).m_82520_(0, jump ? (dodge ? 0.25 : 0.55) : o.m_20184_().f_82480_, 0));
            o.f_19812_ = true;
            o.animate(clip, !jump);
            return true;
        }
        rejected++;
        return false;
    }
}
