/*
 * Runs one boss's ranged tide-slash attack: a windup, a single bolt, and the bolt's flight until
 * it hits an entity or a wall or expires. `tickAI` drives a state where `start` is -1 when idle
 * and holds the start time while a slash runs. It refuses, starts, turns toward the victim,
 * releases after `WINDUP` ticks, or fails with a counted reason. Released bolts live in `bolts`
 * and move in `tickProjectiles`. Each lifecycle step is sent through `TideNetwork.slash` with a
 * stage code (0 start, 1 launch, 2 wall, 3 cancel or expire, 4 hit) and the slash's sequence id.
 * The public counters feed the debug report.
 */
package dev.belnerix.kyknoscombat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TideSlash {
    public static final int WINDUP = 6;
    public static final int COOLDOWN = 50;
    public static final double RANGE = 12.0D;
    public static final double SPEED = 0.75D;
    public static final double RADIUS = 0.16D;

    private final KyknosFighter boss;
    /**
     * -1 means no slash is active; otherwise this holds the game time the windup began.
     */
    private long start = -1;
    /**
     * Game time before which no new slash may start.
     */
    private long ready;
    private UUID target;
    /**
     * Incremented for each started slash; it is the network id for the windup and for the bolt it
     * releases.
     */
    private int sequence;
    public static final float RAGE_CHANCE = 0.10F;
    public int starts;
    public int failedTarget;
    public int failedRange;
    public int failedBlocked;
    public int failedPhase;
    private boolean fired;
    public int launches;
    public int contacts;
    public int blocked;
    public int expired;
    public int releaseRolls;
    public int conversions;
    public Vec3 lastDirection = Vec3.f_82478_;
    private final List<Bolt> bolts = new ArrayList<>();

    public TideSlash(KyknosFighter boss) {
        this.boss = boss;
    }

    public boolean active() {
        return start >= 0;
    }

    public long started() {
        return start;
    }

    public long ready() {
        return ready;
    }

    public int projectiles() {
        return bolts.size();
    }

    public void cancel() {
        // Only an unreleased windup is withdrawn on the client; a fired slash is left to its bolt.
        if (start >= 0 && !fired)
            TideNetwork.slash(boss, sequence, 3, muzzle(), Vec3.f_82478_);
        start = -1;
        target = null;
    }

    public void clear() {
        cancel();
        for (Bolt bolt : bolts) {
            TideNetwork.slash(boss, bolt.id, 3, bolt.pos, bolt.dir);
        }
        bolts.clear();
    }

    public void save(CompoundTag tag) {
        // Only the time left is stored, clamped to 0..50. Example: ready 1030 at time 1000 saves
        // 30; loading at time 5000 gives ready 5030.
        tag.m_128405_("TideSlashCooldown", (int) Mth.m_14036_(ready - boss.m_9236_().m_46467_(), 0F, COOLDOWN));
    }

    public void load(CompoundTag tag) {
        // Bolts in flight and any active windup are not saved, so they are dropped on load.
        clear();
        ready = boss.m_9236_().m_46467_() + Mth.m_14045_(tag.m_128451_("TideSlashCooldown"), 0, COOLDOWN);
    }

    public Vec3 muzzle() {
        return boss.m_20182_().m_82520_(0D, boss.m_20206_() * 0.62D, 0D);
    }

    public boolean clearShot(LivingEntity victim) {
        // The line runs from the muzzle to the centre of the victim's box and checks block
        // colliders only, ignoring fluids.
        return boss.m_9236_().m_45547_(new ClipContext(muzzle(), victim.m_20191_().m_82399_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Any reason other than "range", "blocked" or "phase" counts as a target failure. The retry
     * delay of 5 ticks never shortens a longer cooldown that is already pending.
     */
    private void failed(long now, String reason) {
        if (reason.equals("range")) failedRange++;
        else if (reason.equals("blocked")) failedBlocked++;
        else if (reason.equals("phase")) failedPhase++;
        else failedTarget++;
        cancel();
        ready = Math.max(ready, now + 5L);
        boss.mobilityChanged();
    }

    public void interrupt(long now) {
        // Breaking off during the windup counts as a phase failure; after release it only resets
        // the state.
        if (active() && !fired) failed(now, "phase");
        else cancel();
    }

    public boolean tickAI(LivingEntity victim, long now, boolean manual) {
        // While rage, phase protection or the low stage is pending, this returns false and leaves
        // any active slash untouched.
        if (boss.rage.active() || boss.phaseProtected() || boss.stages.lowPending()) return false;
        // A manual call or an unusable victim ends an active slash as a target failure.
        if (manual || victim == null || !victim.m_6084_() || victim.m_9236_() != boss.m_9236_() || victim.m_213877_() || victim.m_5833_()
                || (victim instanceof Player player && player.m_7500_())) {
            if (active()) failed(now, "target");
            return false;
        }
        if (active()) {
            // Switching victims mid-windup fails the slash, since the windup was aimed at the
            // stored UUID.
            if (!victim.m_20148_().equals(target)) {
                failed(now, "target");
                return false;
            }
            boss.m_21573_().m_26573_();
            // Horizontal velocity is cut to 30% each tick while vertical velocity is kept, so the
            // boss settles in place during the windup.
            boss.m_20256_(boss.m_20184_().m_82542_(0.3D, 1D, 0.3D));
            float yaw = Mth.m_14148_(boss.m_146908_(), boss.angleTo(victim), 14F);
            boss.m_146922_(yaw);
            boss.f_20883_ = yaw;
            boss.f_20885_ = yaw;
            if (!fired && now - start >= WINDUP) {
                // Squared distances are compared, so more than 144 means beyond 12 blocks.
                if (boss.m_20280_(victim) > RANGE * RANGE) {
                    failed(now, "range");
                    return false;
                }
                if (!clearShot(victim)) { failed(now, "blocked"); return false; }
                releaseRolls++;
                // About 10% of releases try to turn into a rage attack; if rage accepts, no bolt
                // is fired but the cooldown still applies.
                if (boss.m_217043_().m_188501_() < RAGE_CHANCE && boss.rage.fromSlash(victim, now)) {
                    ready = now + COOLDOWN;
                    conversions++;
                    return true;
                }
                launch(victim);
                fired = true;
                ready = now + COOLDOWN;
            }
            // The slash stays active until 18 ticks after start, holding the boss in its pose
            // after release.
            if (now - start >= WINDUP + 12L) {
                cancel();
                boss.mobilityChanged();
            }
            return true;
        }
        // A new slash needs an expired cooldown, no other action or movement, ground contact, the
        // victim within 12 blocks and not in melee reach.
        if (now < ready || boss.actions.busy() || boss.mobility.active()
                || !boss.m_20096_() || boss.m_20280_(victim) > RANGE * RANGE || boss.meleeReachable(victim)) return false;
        // With a blocked line, the boss tries to reposition instead of starting.
        if (!clearShot(victim)) return boss.mobility.repositionForShot(victim, now);
        start = now;
        fired = false;
        starts++;
        target = victim.m_20148_();
        boss.m_21573_().m_26573_();
        boss.mobilityChanged();
        Vec3 origin = muzzle();
        // The start message carries the new id and the unit direction from the muzzle to the
        // victim's centre.
        TideNetwork.slash(boss, ++sequence, 0, origin, victim.m_20191_().m_82399_().m_82546_(origin).m_82541_());
        return true;
    }

    private void launch(LivingEntity victim) {
        Vec3 pos = boss.m_20182_().m_82520_(0D, boss.m_20206_() * 0.62D, 0D);
        Vec3 dir = victim.m_20191_().m_82399_().m_82546_(pos).m_82541_();
        // A degenerate direction, such as a victim centred on the muzzle, releases no bolt.
        if (dir.m_82556_() < 0.5D) return;
        lastDirection = dir;
        Bolt bolt = new Bolt(sequence, pos, dir);
        bolts.add(bolt);
        launches++;
        TideNetwork.slash(boss, bolt.id, 1, pos, dir);
    }

    public void tickProjectiles() {
        if (boss.m_9236_().f_46443_) return;
        if (!boss.m_6084_() || boss.m_213877_()) {
            clear();
            return;
        }
        Iterator<Bolt> iterator = bolts.iterator();
        while (iterator.hasNext()) {
            Bolt bolt = iterator.next();
            // The last step is cut short to land exactly at range. Example: with 11.5 traveled,
            // the step is 0.5.
            double step = Math.min(SPEED, RANGE - bolt.traveled);
            Vec3 end = bolt.pos.m_82549_(bolt.dir.m_82490_(step));
            // A bolt with no range left, or whose end position fails the level's block-position
            // check, expires where it is.
            if (step <= 0D || !boss.m_9236_().m_46805_(BlockPos.m_274446_(end))) {
                expired++;
                TideNetwork.slash(boss, bolt.id, 3, bolt.pos, bolt.dir);
                iterator.remove();
                continue;
            }
            BlockHitResult wall = boss.m_9236_().m_45547_(new ClipContext(bolt.pos, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
            // With no wall hit, the limit is the step plus a tiny margin, so an entity at the very
            // end of the segment still counts.
            double nearest = wall.m_6662_() == HitResult.Type.MISS ? step + 1.0E-6D : bolt.pos.m_82554_(wall.m_82450_());
            LivingEntity hit = null;
            Vec3 point = wall.m_82450_();
            // The search box around the segment is grown by 1.16 so entities beside the path are
            // found; the boss, its allies, dead entities and players failing either excluded
            // player check are left out.
            for (LivingEntity candidate : boss.m_9236_().m_6443_(LivingEntity.class,
                    new AABB(bolt.pos, end).m_82400_(1.16D),
                    e -> e != boss && e.m_6084_() && !e.m_5833_() && !boss.m_7307_(e)
                            && !(e instanceof Player p && p.m_7500_()))) {
                AABB box = candidate.m_20191_();
                // A bolt already inside a box hits at its own position; otherwise the segment is
                // clipped against the box, and the nearest entry point wins.
                Optional<Vec3> p = box.m_82390_(bolt.pos) ? Optional.of(bolt.pos) : box.m_82371_(bolt.pos, end);
                if (p.isPresent() && bolt.pos.m_82554_(p.get()) < nearest) {
                    nearest = bolt.pos.m_82554_(p.get());
                    hit = candidate;
                    point = p.get();
                }
            }
            if (hit == null && wall.m_6662_() == HitResult.Type.MISS) {
                bolt.pos = end;
                bolt.traveled += step;
                // The tolerance absorbs rounding: sixteen steps of 0.75 sum to 12 but may fall
                // just short.
                if (bolt.traveled >= 11.999999D) {
                    expired++;
                    TideNetwork.slash(boss, bolt.id, 3, bolt.pos, bolt.dir);
                    iterator.remove();
                }
                continue;
            }
            if (hit != null) {
                // `finally` makes sure rage records the contact even if applying the slash throws.
                try {
                    boss.slashVictim(hit, point);
                } finally { boss.rage.contact(hit); }
                contacts++;
            } else {
                blocked++;
            }
            // Stage 4 marks an entity hit and stage 2 a wall hit, each reported at the impact
            // point.
            TideNetwork.slash(boss, bolt.id, hit == null ? 2 : 4, point, bolt.dir);
            iterator.remove();
        }
    }

    /**
     * Mutable flight state of one bolt; `id` is the sequence of the slash that launched it.
     */
    private static final class Bolt {
        int id;
        Vec3 pos;
        Vec3 dir;
        double traveled;

        Bolt(int id, Vec3 pos, Vec3 dir) {
            this.id = id;
            this.pos = pos;
            this.dir = dir;
        }
    }
}
