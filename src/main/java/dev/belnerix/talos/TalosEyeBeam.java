/*
 * Decides when a Talos boss switches from melee to an eye-beam attack, and then runs that attack.
 * Each call to consider checks a candidate target and counts how long it has been hard to reach:
 * too high or low, too far, a stalled approach, missed slams, or a no-hit timeout. After
 * DIFFICULT_TICKS of this, once the cooldown is over and at least one eye has a clear line to the
 * target, it locks the target and enters the EYE_BEAM action. tick then keeps facing the target,
 * fires once at CHARGE_TICKS and hands back to COMBAT after RECOVERY_TICKS. slamFinished and
 * attackLanded feed the timing history, and save/load keep the cooldown and clocks across reloads.
 */
package dev.belnerix.talos;

import dev.belnerix.bosscore.BossCore;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TalosEyeBeam {
    /**
     * All durations are in ticks of the level clock read by now(); CUE_FIRE is the cue id sent
     * with each beam to TalosNetwork.cue.
     */
    public static final int CHARGE_TICKS = 20, COOLDOWN_TICKS = 40, RECOVERY_TICKS = 8, DIFFICULT_TICKS = 30, NO_HIT_TICKS = 100, CUE_FIRE = 9;
    /**
     * RANGE is compared against a squared distance in valid; beyond FAR_RANGE a target counts as
     * difficult.
     */
    public static final double RANGE = 48.0, FAR_RANGE = 12.0;
    private final TalosEntity owner;
    private UUID watchedTarget, lockedTarget;
    /**
     * A value of -1 means the event has not happened yet, which keeps noHitTimeout false until a
     * first slam finishes.
     */
    private long sampledAt, lastSlamFinished = -1L, lastEnemyHit = -1L;
    private double sampledDistance;
    /**
     * stagnantTicks grows in steps of 20, once per distance sample; missedSlams is capped at 2.
     */
    private int stagnantTicks, difficultTicks, missedSlams;
    private boolean fired;
    public long nextShot;
    public long starts;
    public long releases;
    public long hits;
    public long cancellations;
    public long lastShotTick = -1L;
    public Vec3 lastLeftEnd = Vec3.f_82478_;
    public Vec3 lastRightEnd = Vec3.f_82478_;

    public TalosEyeBeam(TalosEntity owner) {
        this.owner = owner;
    }

    private long now() {
        return owner.m_9236_().m_46467_();
    }
    private boolean valid(LivingEntity target) {
        // Comparing against RANGE squared avoids a square root; the boss must also stand inside
        // its BossCore combat area.
        return owner.m_6084_() && owner.combat.legal(target) && owner.m_20280_(target) <=
                RANGE * RANGE && BossCore.of(owner).combatContains(owner.m_20182_());
    }
    public void forget() {
        watchedTarget = null;
        stagnantTicks = 0;
        missedSlams = 0;
        difficultTicks = 0;
    }

    public void slamFinished(boolean contacted) {
        lastSlamFinished = now();
        // Two slams without contact reach the cap of 2, which forces difficulty at once in
        // consider; any contact resets the count.
        missedSlams = contacted ? 0 : Math.min(2, missedSlams + 1);
    }

    public void attackLanded() {
        lastEnemyHit = now();
    }

    public boolean noHitTimeout() {
        // With a slam finished at 1000, a last hit at 1050 and now at 1151, the gap 1151 - 1050 =
        // 101 is more than 100, so this returns true.
        return lastSlamFinished >= 0 && now() - Math.max(lastSlamFinished, lastEnemyHit) > NO_HIT_TICKS;
    }

    public boolean consider(LivingEntity target) {
        if (!valid(target)) {
            forget();
            return false;
        }
        double distance = owner.m_20182_().m_82546_(target.m_20182_()).m_165924_();
        // A new target starts fresh samples and counters, so progress never carries over between
        // targets.
        if (!target.m_20148_().equals(watchedTarget)) {
            forget();
            watchedTarget = target.m_20148_();
            sampledAt = now();
            sampledDistance = distance;
        }
        // Every 20 ticks the approach is sampled: going from 10.0 to 9.8 closes only 0.2, under
        // 0.3, so 20 is added; two such samples reach 40 and the route counts as stagnated.
        if (now() - sampledAt >= 20) {
            stagnantTicks = distance > 3.2 && sampledDistance - distance < .3 ? stagnantTicks + 20 : 0;
            sampledAt = now();
            sampledDistance = distance;
        }
        boolean withinHeight = target.m_20186_() <= owner.m_20186_() + 1.8 && target.m_20191_().f_82289_ >= owner.m_20186_();
        Path path = owner.m_21573_().m_26570_();
        // The route also counts as stagnated while the navigation's current path fails its check,
        // but only beyond 3.2 blocks.
        boolean routeStagnated = distance > 3.2 && (stagnantTicks >= 40 || path != null && !path.m_77403_());
        boolean difficult = !withinHeight || distance > FAR_RANGE || routeStagnated || missedSlams >= 2;
        // Normally difficultTicks must build up over 30 consecutive difficult calls, and one easy
        // call resets it; two missed slams or a no-hit timeout jump it straight to the threshold.
        difficultTicks = missedSlams < 2 && !noHitTimeout() ? difficult ? Math.min(
                DIFFICULT_TICKS, difficultTicks + 1) : 0 : DIFFICULT_TICKS;
        if (difficultTicks < DIFFICULT_TICKS || now() < nextShot) {
            return false;
        }
        Vec3 targetCenter = target.m_20191_().m_82399_();
        boolean clear = false;
        // One clear eye is enough: clearEnd returns the target point itself when nothing blocks
        // it, so the squared gap is near zero.
        for (String eye : new String[]{"eye_lumen_left", "eye_lumen_right"}) {
            Vec3 origin = TalosRig.point(owner, eye);
            if (clearEnd(origin, targetCenter).m_82557_(targetCenter) < 1.0e-8) {
                clear = true;
                break;
            }
        }
        if (!clear) {
            return false;
        }
        lockedTarget = target.m_20148_();
        fired = false;
        starts++;
        owner.combat.change(TalosCombat.Action.EYE_BEAM);
        owner.m_5496_(SoundEvents.f_11736_, 1.6F, .7F);
        return true;
    }

    public void tick() {
        // The locked UUID is resolved again every tick, so a target that unloads or is no longer
        // living ends the attack.
        LivingEntity target = owner.m_9236_() instanceof ServerLevel level &&
                lockedTarget != null && level.m_8791_(lockedTarget) instanceof LivingEntity
                living ? living : null;
        if (!owner.combat.enabled || !valid(target)) {
            owner.combat.change(TalosCombat.Action.COMBAT);
            return;
        }
        owner.face(target.m_20191_().m_82399_(), 8f);
        long elapsed = owner.combat.age();
        // The beam fires at tick 20 of the action, and the action returns to COMBAT at tick 28.
        if (!fired && elapsed >= CHARGE_TICKS) {
            fire(target);
        }
        if (owner.combat.action == TalosCombat.Action.EYE_BEAM && elapsed >= CHARGE_TICKS + RECOVERY_TICKS) {
            owner.combat.change(TalosCombat.Action.COMBAT);
        }
    }

    private Vec3 clearEnd(Vec3 origin, Vec3 target) {
        BlockHitResult hit =
                owner.m_9236_().m_45547_(new ClipContext(origin, target, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, owner));
        // This returns the block hit point when blocked, so the drawn beam ends at the wall.
        return hit.m_6662_() == HitResult.Type.MISS ? target : hit.m_82450_();
    }

    private void fire(LivingEntity target) {
        fired = true;
        lastShotTick = now();
        nextShot = now() + COOLDOWN_TICKS;
        releases++;
        Vec3 targetCenter = target.m_20191_().m_82399_();
        boolean anyIntercept = false;
        String[] eyes = {"eye_lumen_left", "eye_lumen_right"};
        for (String eye : eyes) {
            Vec3 origin = TalosRig.point(owner, eye);
            Vec3 end = clearEnd(origin, targetCenter);
            if (eye.equals("eye_lumen_left")) {
                lastLeftEnd = end;
            } else {
                lastRightEnd = end;
            }
            TalosNetwork.cue(owner, CUE_FIRE, origin, end);
            // A beam counts if either box test succeeds, from its origin or along the segment to
            // its end.
            anyIntercept |= target.m_20191_().m_82390_(origin);
            anyIntercept |= target.m_20191_().m_82371_(origin, end).isPresent();
        }
        // One shot, one verdict: it sweeps both beams but hits at most once.
        if (anyIntercept && TalosDamage.strike(owner, target, TalosDamage.Kind.SLAM).effective()) {
            hits++;
        }
        owner.m_5496_(SoundEvents.f_11738_, 2.0F, .65F);
        owner.publish();
    }
    public void cancel() {
        // Cancelling before firing keeps at least 10 ticks of cooldown and resets difficulty, so
        // the charge must be earned again.
        if (lockedTarget != null && !fired) {
            cancellations++;
            nextShot = Math.max(nextShot, now() + 10);
            difficultTicks = 0;
        }
        lockedTarget = null;
        fired = false;
    }

    public void save(CompoundTag tag) {
        tag.m_128356_("EyeBeamNextShot", nextShot);
        tag.m_128379_("EyeBeamFired", fired);
        tag.m_128356_("EyeBeamLastSlamFinished", lastSlamFinished);
        tag.m_128356_("EyeBeamLastEnemyHit", lastEnemyHit);
        if (lockedTarget != null) tag.m_128362_("EyeBeamTarget", lockedTarget);
    }
    public void load(CompoundTag tag) {
        // The saved cooldown is clamped to between 0 and 40 ticks from now, so a value from a
        // later clock cannot block the beam for long.
        nextShot = Math.max(0, Math.min(now() + COOLDOWN_TICKS, tag.m_128454_("EyeBeamNextShot")));
        lastSlamFinished = readClock(tag, "EyeBeamLastSlamFinished"); lastEnemyHit = readClock(tag, "EyeBeamLastEnemyHit");

        if (owner.combat.action == TalosCombat.Action.EYE_BEAM) {
            // Charge progress is not saved; reloading forfeits an unfired charge.
            if (!tag.m_128471_("EyeBeamFired")) {
                // An unfired charge leaves a cooldown of at least 10 ticks (40 / 4).
                nextShot = Math.max(nextShot, now() + COOLDOWN_TICKS / 4);
            }
            owner.combat.action = TalosCombat.Action.COMBAT;
        }
        lockedTarget = null;
        fired = false;
        forget();
    }
    private long readClock(CompoundTag tag, String key) {
        // A missing key reads as -1, and stored times are clamped between -1 and now.
        return tag.m_128441_(key) ?
                Math.max(-1, Math.min(now(), tag.m_128454_(key))) : -1;
    }
}
