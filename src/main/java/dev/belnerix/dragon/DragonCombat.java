/*
 * Runs the fighting behaviour of one ColchianDragon through tick(), which reads the dragon's
 * current DragonAction and its age and moves between CHASE, BITE, BODY_RAM, BEAM_CHARGE,
 * BEAM_ACTIVE and RESET via change(). Each attack finds candidates with near() filtered by
 * legal(), confirms contact with DragonBody.swept and clearLine, and deals damage through
 * DragonDamage.hit before adding DragonCorrosion and impact effects. Cooldowns held as tick
 * values, per-attack hit sets, and the mouth and body positions from the previous tick persist
 * between calls. reset() and change() clear that state.
 */
package dev.belnerix.dragon;

import dev.belnerix.combat.GuardianStealth;
import dev.belnerix.protection.SharedGuard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class DragonCombat {
    /**
     * Beam timing in ticks of action age: 48 ticks of charge, then damage pulses at ages 10, 20, …
     * 80, which is eight pulses, then 200 ticks before the next beam.
     */
    public static final int BEAM_WINDUP = 48;
    public static final int BEAM_TICKS = 80;
    public static final int BEAM_INTERVAL = 10;
    public static final int BEAM_COOLDOWN = 200;
    public static final float BEAM_TURN_DEGREES = 4.0F;
    private final ColchianDragon d;
    private int nextBite;
    private int nextRam;
    private int nextBeam;
    /**
     * Stall score sampled every 20 ticks during CHASE: +20 when the dragon barely moved, −10
     * (floored at 0) otherwise, so two stalled samples in a row (0→20→40) make the target count as
     * ranged.
     */
    private int unreachable;
    /**
     * Consecutive ticks spent outside the allowed area or without a target; over 40 forces a
     * RESET.
     */
    private int lost;
    private long nextCirclePath;
    private Vec3 progress;
    private Vec3 previousMouth;
    private List<Vec3> previousBody = List.of();
    /**
     * Per-victim world time before which ram() may not hit that victim again.
     */
    private final Map<UUID, Long> contacts = new HashMap<>();
    /**
     * Successful beam hits per victim for the current beam; corrosion is added on every second
     * hit.
     */
    private final Map<UUID, Integer> beamHits = new HashMap<>();
    /**
     * Victims already hit by the current bite, so the four-tick damage window lands at most once
     * each.
     */
    private final Set<UUID> bitten = new HashSet<>();
    /**
     * Running counters; beamPulses is zeroed at the start of each active beam, so it counts only
     * the current beam.
     */
    public long bites;
    public long rams;
    public long beamPulses;
    public long biteAttempts;
    public long biteBeamConversions;
    private Vec3 beamDirection = new Vec3(0.0, 0.0, 1.0);
    public UUID encounter;
    public DragonCombat(ColchianDragon d) { this.d = d; }
    public void retaliate(LivingEntity attacker) { if (legal(attacker)) d.m_6710_(attacker); }
    /**
     * Rejects null, the dragon itself, other ColchianDragons, players passing the p.m_7500_()
     * check, GuardianStealth-hidden entities and anything whose position d.contains refuses.
     */
    public boolean legal(LivingEntity t) { return t != null && t != d && t.m_6084_() && !t.m_213877_() && !t.m_5833_()
            && !(t instanceof ColchianDragon) && !(t instanceof Player p && p.m_7500_())
            && !GuardianStealth.hidden(t) && d.contains(t.m_20182_()); }
    /**
     * Keeps a still-legal target; otherwise searches only on every fifth tick, and returns null if
     * the new result fails legal().
     */
    private LivingEntity target() {
        LivingEntity t = d.m_5448_();
        if (legal(t)) return t;
        if (d.f_19797_ % 5 == 0) {
            t = d.m_9236_().m_5788_(d.m_20185_(), d.m_20186_(), d.m_20189_(), 48.0,
                    e -> e instanceof LivingEntity living && legal(living));
            // The search result is stored even when null, so a target that stopped being legal
            // gets dropped.
            d.m_6710_(t);
        }
        return legal(t) ? t : null;
    }
    private void change(DragonAction a) {
        d.change(a);
        // Seeding previousMouth makes the first bite sweep start at the current mouth, not a stale
        // position.
        if (a == DragonAction.BITE) { bitten.clear(); previousMouth = DragonBody.mouth(d); }
        if (a == DragonAction.BEAM_CHARGE) {
            beamHits.clear();
            LivingEntity t = d.m_5448_();
            // Without a target the beam starts along d.m_20154_(), and turn() then swings it
            // toward the target.
            beamDirection = t == null ? d.m_20154_() : DragonBeamPose.aim(d, t.m_146892_());
            d.setBeamDirection(beamDirection);
        }
        if (a == DragonAction.BEAM_ACTIVE) {
            beamPulses = 0L; d.m_5448_(); d.setBeamDirection(beamDirection);
        }
    }
    /**
     * Zeroing the three cooldowns leaves every attack available at once in the next fight.
     */
    public void reset() { d.m_21573_().m_26573_(); d.m_20256_(Vec3.f_82478_); d.setBeam(d.m_20182_()); d.m_6710_(null); d.setDrowsy(0); contacts.clear();
        beamHits.clear(); bitten.clear(); lost = 0; unreachable = 0; nextBeam = 0; nextRam = 0; nextBite = 0;
        progress = null; previousMouth = null; previousBody = List.of(); DragonCorrosion.nextEpoch(d); DragonTrial.combatReset(d);

        d.defense.reset();
}

    private void face(Vec3 at, float max) {
        // Yaw comes from atan2 of the horizontal offset minus 90 degrees, and the step toward it
        // is limited by max. For example, 6.0F needs 15 calls to cover 90 degrees.
        float desired = (float) Math.toDegrees(Math.atan2(at.f_82481_ - d.m_20189_(), at.f_82479_ - d.m_20185_())) - 90.0F;
        float yaw = Mth.m_14148_(d.m_146908_(), desired, max); d.m_146922_(yaw); d.f_20883_ = yaw; d.f_20885_ = yaw;
    }
    // Strafes around the target's predicted position, trying a few angular offsets until one stays inside the grounded area.
    private void circle(LivingEntity target) {
        // Re-plans at most once per 8 world ticks while the current path is still running.
        face(target.m_20182_(), 6.0F); long now = d.m_9236_().m_46467_(); if (now < nextCirclePath && !d.m_21573_().m_26571_()) return; nextCirclePath = now + 8L;
        Vec3 center = target.m_20182_().m_82549_(target.m_20184_().m_82542_(1.0, 0.0, 1.0).m_82490_(3.0));
        Vec3 away = d.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0); if (away.m_82556_() < 0.1) away = new Vec3(0.0, 0.0, -1.0); away = away.m_82541_();
        // The radius wobbles between 9.8 and 11.2. The UUID's low bit fixes each dragon's circling
        // direction.
        double radius = 10.5 + Math.sin(now * 0.025) * 0.7; int sign = (d.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1 : -1; Vec3 goal = null;
        // Offsets are tried in this order, and each candidate keeps the dragon's own height.
        for (double turn : new double[] { 0.4, 0.22, .65, -0.22 }) { Vec3 candidate = center.m_82549_(away.m_82524_((float) (sign * turn)).m_82490_(radius)); candidate = new Vec3(candidate.f_82479_, d.m_20186_(), candidate.f_82481_); if (d.grounding.inside(candidate)) { goal = candidate; break; } }
        // Falls back to walking at the target itself. If even that lies outside the grounded area,
        // the old path is kept.
        if (goal == null) { goal = target.m_20182_(); if (!d.grounding.inside(goal)) return; }
        d.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.1);
    }
    /**
     * Path goals are refreshed every 6 ticks. The goal stops 5 blocks short of the point along the
     * horizontal approach, or is home when that spot lies outside the area.
     */
    private void pursue(Vec3 at, double speed) { face(at, 18.0F); if (d.f_19797_ % 6 == 0) { Vec3 forward = at.m_82546_(d.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_(); Vec3 aim = at.m_82546_(forward.m_82490_(5.0)); if (!d.contains(aim)) aim = d.home; d.m_21573_().m_26519_(aim.f_82479_, aim.f_82480_, aim.f_82481_, speed); } }
    /**
     * True only when a collider-block ray between the two points hits nothing; fluids are ignored.
     */
    public boolean clearLine(Vec3 a, Vec3 b) { return d.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d)).m_6662_() == HitResult.Type.MISS; }
    /**
     * Once per tick: validate the target, then run the branch for the current action. Branches
     * return early after changing action, so each tick follows one state.
     */
    public void tick() {
        if (!d.m_6084_()) return; DragonAction action = d.action(); int age = d.actionAge(); LivingEntity t = target();
        // Waking states move to CHASE and fall through in the same tick with age 0.
        if (action == DragonAction.IDLE || action == DragonAction.ALERT || action == DragonAction.UNCOIL) { if (t == null) return; change(DragonAction.CHASE); sound(SoundEvents.f_11894_, 0.8F, .7F); action = d.action(); age = 0; }
        // Walks home, re-planning every 10 ticks, and returns without running any attack logic.
        if (action == DragonAction.RESET) { d.m_6710_(null); face(d.home, 10.0F); if (d.f_19797_ % 10 == 0) d.m_21573_().m_26519_(d.home.f_82479_, d.home.f_82480_, d.home.f_82481_, 1.2);
            // Arriving within 4.0 ends the reset. After 200 ticks, if the dragon's box moved to
            // home passes the level check, it teleports home and restores the grounding and
            // heading.
            if (d.m_20182_().m_82557_(d.home) < 4.0) { d.m_21573_().m_26573_(); SharedGuard.recover(d, d.m_21233_()); change(DragonAction.IDLE); }
            else if (age >= 200 && d.m_9236_().m_45756_(d, d.m_20191_().m_82383_(d.home.m_82546_(d.m_20182_()))))
            { d.m_7678_(d.home.f_82479_, d.home.f_82480_, d.home.f_82481_, d.m_146908_(), 0.0F); d.grounding.reset(d.home); d.resetHeading(); d.m_21573_().m_26573_(); SharedGuard.recover(d, d.m_21233_()); change(DragonAction.IDLE); }
            return; }
        // After 41 lost ticks the combat state is wiped and RESET begins. While resetting here,
        // reaching within 9.0 of home returns the dragon to IDLE.
        if (!d.contains(d.m_20182_()) || t == null) { if (++lost > 40 && action != DragonAction.RESET) { reset(); SharedGuard.recover(d, d.m_21233_()); change(DragonAction.RESET); } if (d.action() == DragonAction.RESET) { pursue(d.home, 1.2); if (d.m_20182_().m_82557_(d.home) < 9.0) { d.m_21573_().m_26573_(); SharedGuard.recover(d, d.m_21233_()); change(DragonAction.IDLE); } } return; }
        lost = 0;
        if (action == DragonAction.RESET) { change(DragonAction.CHASE); return; }
        if (action == DragonAction.CHASE) {
            circle(t); if (progress == null) progress = d.m_20182_();
            // For example, moving 0.3 since the last sample counts as stalled, since it is under
            // 0.4.
            if (d.f_19797_ % 20 == 0) { unreachable = d.m_20182_().m_82557_(progress) < 0.4 ? unreachable + 20 : Math.max(0, unreachable - 10); progress = d.m_20182_(); }
            // The beam is preferred when the target stands more than 4 above the dragon, when the
            // path keeps stalling, or when the target is beyond the 400.0 threshold.
            double headDistance = DragonBody.mouth(d).m_82557_(t.m_20191_().m_82399_()); boolean ranged = t.m_20186_() - d.m_20186_() > 4.0 || unreachable >= 40 || d.m_20280_(t) > 400.0;
            if (ranged && d.f_19797_ >= nextBeam && clearLine(DragonBody.mouth(d), t.m_146892_())) { change(DragonAction.BEAM_CHARGE); return; }
            if (headDistance < 25.0 && d.f_19797_ >= nextBite) {
                face(t.m_20182_(), 16.0F);
                nextBite = d.f_19797_ + 55;
                biteAttempts++;

                // When the draw is below 0.20F the bite becomes a beam charge instead. The 55-tick
                // bite cooldown applies either way.
                if (d.m_217043_().m_188501_() < 0.20F) {
                    biteBeamConversions++;
                    d.m_21573_().m_26573_();
                    change(DragonAction.BEAM_CHARGE);
                } else {
                    change(DragonAction.BITE);
                }
                return;
}
            // A deliberate ram, limited to once per 100 ticks.
            if (d.m_20280_(t) < 225.0 && d.f_19797_ >= nextRam) { change(DragonAction.BODY_RAM); nextRam = d.f_19797_ + 100; return; }
            // Fast movement while chasing still damages anything the body sweeps through.
            if (d.m_20184_().m_165924_() > 0.35) ram();
        } else if (action == DragonAction.BITE) {
            // Timeline: track until 14, lunge 0.8 per tick from 14 to 19, damage at ages 18–21,
            // circle from 28, and CHASE again at 44.
            if (age < 14) face(t.m_20182_(), 5.0F);
            if (age >= 14 && age < 20) { Vec3 v = t.m_20182_().m_82546_(DragonBody.mouth(d)).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(0.8); d.m_6478_(MoverType.SELF, v); }
            // Sweeping from previousMouth to mouth catches victims passed between ticks.
            // previousMouth is updated every tick, even outside the damage window.
            Vec3 mouth = DragonBody.mouth(d); if (age >= 18 && age <= 21) for (LivingEntity victim : near(mouth, previousMouth == null ? mouth : previousMouth, 2.5)) if (!bitten.contains(victim.m_20148_()) && clearLine(mouth, victim.m_146892_()) && DragonBody.swept(victim.m_20191_(), previousMouth == null ? mouth : previousMouth, mouth, 1.1)) { bitten.add(victim.m_20148_()); if (DragonDamage.hit(d, victim, "bite", 20.0F)) { bites++; DragonCorrosion.add(victim, d); impact(victim); } } previousMouth = mouth;
            if (age >= 28) circle(t); if (age >= 44) change(DragonAction.CHASE);
        } else if (action == DragonAction.BODY_RAM) {
            // From age 16 to 34 it charges at speed 1.8 toward a point 3 blocks beyond the target
            // and sweeps the body each tick. It circles from 40 and returns to CHASE at 60.
            if (age >= 16 && age <= 34) { pursue(t.m_20182_().m_82549_(t.m_20182_().m_82546_(d.m_20182_()).m_82541_().m_82490_(3.0)), 1.8); ram(); }
            if (age >= 40) circle(t); if (age >= 60) change(DragonAction.CHASE);
        } else if (action == DragonAction.BEAM_CHARGE) {
            // The path stops and horizontal motion is scaled by .65 each tick, so the dragon
            // settles while aiming.
            d.m_21573_().m_26573_(); d.m_20256_(d.m_20184_().m_82542_(.65, 1.0, .65)); face(t.m_20182_(), 6.0F);

            Vec3 wanted = DragonBeamPose.aim(d, t.m_146892_());
            beamDirection = turn(beamDirection, wanted, BEAM_TURN_DEGREES);

            d.setBeamDirection(beamDirection);
            d.setBeam(DragonBody.mouth(d).m_82549_(beamDirection.m_82490_(48.0)));

            // The beam turns at BEAM_TURN_DEGREES per tick during charge and fire, so a target can
            // outpace it.
            if (age >= BEAM_WINDUP) {
                change(DragonAction.BEAM_ACTIVE);
                sound(SoundEvents.f_215772_, 1, .55F);
}
        } else if (action == DragonAction.BEAM_ACTIVE) {
            d.m_21573_().m_26573_(); d.m_20256_(d.m_20184_().m_82542_(.65, 1.0, .65));
            Vec3 wanted = DragonBeamPose.aim(d, t.m_146892_());
            beamDirection = turn(beamDirection, wanted, BEAM_TURN_DEGREES);

            d.setBeamDirection(beamDirection);
            face(d.m_20182_().m_82549_(beamDirection.m_82490_(48.0)), 6.0F);
            Vec3 from = DragonBody.mouth(d);
            Vec3 end = from.m_82549_(beamDirection.m_82490_(48.0));
            BlockHitResult clip = d.m_9236_().m_45547_(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d));
            // The beam ends at the first collider block; otherwise it reaches the full 48.
            if (clip.m_6662_() != HitResult.Type.MISS) {
                end = clip.m_82450_();
}

            d.setBeam(end);
            // Damage equals a tenth of v.m_21233_() per pulse, and only targets swept within 0.45
            // of the beam line are hit.
            if (age > 0 && age % BEAM_INTERVAL == 0 && age <= BEAM_TICKS) {
                beamPulses++;
                for (LivingEntity v : near(from, end, 1.0)) {
                    if (DragonBody.swept(v.m_20191_(), from, end, 0.45) && DragonDamage.hit(d, v, "beam", v.m_21233_() * 0.1F)) {
                        // For example, hits 1, 2, 3 and 4 on one victim give corrosion on hits 2
                        // and 4.
                        int hits = beamHits.merge(v.m_20148_(), 1, Integer::sum);
                        if (hits % 2 == 0) DragonCorrosion.add(v, d);
                        impact(v);
}
}
}

            // The cooldown counts from the end of firing, not the start of the charge.
            if (age >= BEAM_TICKS) {
                nextBeam = d.f_19797_ + BEAM_COOLDOWN;
                change(DragonAction.CHASE);
}
}
}

// Rotates current toward wanted by at most the given angle (Rodrigues rotation about their cross product).
public static Vec3 turn(Vec3 current, Vec3 wanted, float degrees) {
    // A zero-length current snaps straight to wanted.
    if (current.m_82556_() < 1.0E-8) return wanted.m_82541_();
    current = current.m_82541_();
    wanted = wanted.m_82541_();
    double dot = Mth.m_14008_(current.m_82526_(wanted), -1.0, 1.0);
    double angle = Math.acos(dot);
    // Within one step the result is exactly wanted, so the beam stops oscillating once aligned.
    if (angle < Math.toRadians(degrees)) return wanted;
    Vec3 axis = current.m_82537_(wanted);
    // Parallel or opposite vectors give no usable cross product, so any perpendicular axis is
    // used.
    if (axis.m_82556_() < 1.0E-8) {
        axis = current.m_82537_(Math.abs(current.f_82480_) > 0.9 ? new Vec3(1,0,0) : new Vec3(0,1,0));
}

    axis = axis.m_82541_();
    double step = Math.toRadians(degrees);
    // Example: current (0,0,1) and wanted (1,0,0) at 4 degrees give axis (0,1,0) and about
    // (0.0698, 0, 0.9976). Closing 90 degrees takes 22 steps plus a final snap.
    return current.m_82490_(Math.cos(step)).m_82549_(axis.m_82537_(current).m_82490_(Math.sin(step))).m_82549_(axis.m_82490_(axis.m_82526_(current) * (1.0 - Math.cos(step)))).m_82541_();
}

/**
 * Searches a box spanning both points, grown by radius, for entities that pass legal().
 */
private List<LivingEntity> near(Vec3 a, Vec3 b, double radius) { return d.m_9236_().m_6443_(LivingEntity.class, new AABB(a, b).m_82400_(radius), this::legal); }
    // Sweeps every body segment from its previous position to its current one; each victim is hit at most once per 20 ticks.
    private void ram() {
 List<Vec3> points = DragonBody.segments(d); long now = d.m_9236_().m_46467_();
        // If the segment count changed since last tick, each segment sweeps from its own current
        // point only.
        for (int i = 0; i < points.size(); i++) { Vec3 a = points.get(i), b = previousBody.size() == points.size() ? previousBody.get(i) : a;
            // Sweep width is .9 for the first ten segments and then shrinks by .026 per segment:
            // 0.74 at index 20, with the 0.3 floor reached from index 37.
            for (LivingEntity t : near(a, b, 1.2)) if (contacts.getOrDefault(t.m_20148_(), 0L) <= now && DragonBody.swept(t.m_20191_(), a, b, i < 10 ? .9 : Math.max(.3, 1.0 - (i - 10) * .026)) && clearLine(a, t.m_20191_().m_82399_()) && DragonDamage.hit(d, t, "ram", 16.0F)) { contacts.put(t.m_20148_(), now + 20L); rams++; DragonCorrosion.add(t, d); impact(t); }
        }
 // Every 100 ticks, cooldown entries already in the past are purged so the map does not grow.
 previousBody = points; if (d.f_19797_ % 100 == 0) contacts.entrySet().removeIf(e -> e.getValue() < now);
    }
    private void impact(LivingEntity t) { sound(SoundEvents.f_12314_, 0.7F, 0.7F); particles(t.m_20191_().m_82399_(), 7); }
    private void sound(SoundEvent s, float v, float pitch) { d.m_9236_().m_5594_(null, d.m_20183_(), s, SoundSource.HOSTILE, v, pitch); }
    /**
     * The cast requires the dragon to be in a ServerLevel, so this runs only server-side.
     */
    private void particles(Vec3 a, int count) { ((ServerLevel) d.m_9236_()).m_8767_(new DustParticleOptions(new Vector3f(.17F, .5F, .25F), 1.0F), a.f_82479_, a.f_82480_, a.f_82481_, count, .4, .4, .4, 0); }
}
