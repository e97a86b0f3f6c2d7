/*
 * Lets an Orion entity wander on foot inside its combat arena while idle. When a walk is active,
 * tick supervises it, ending it on completion, after 240 ticks or on a stall, and schedules the
 * next attempt. Otherwise, once the scheduled time passes, tick samples up to ten random nearby
 * points, asks the navigator for a path and follows the first endpoint that passes the arena,
 * ground and collision checks. stop clears the walk state and is also what tick calls when a walk
 * ends.
 */
package dev.belnerix.orion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Foot patrol that walks the owner through the pathfinder to random points inside its arena.
 */
public final class OrionPatrol {
    private static final double WALK_SPEED = 0.75D;
    private static final float WALK_RATE = 0.8F;
    private static final int STALL_TICKS = 12;

    private final OrionEntity owner;
    /**
     * next is the earliest game time for a new route search; started is when the current walk
     * began.
     */
    private long next, started;
    private boolean walking;
    private Vec3 previous, progress;
    private int stillTicks, progressTicks;
    public long routes, stalls;

    public OrionPatrol(OrionEntity owner) { this.owner = owner; }

    public void stop() {
        if (walking) owner.m_21573_().m_26573_();
        // next is left untouched, so stopping does not bring the next route search forward.
        walking = false; progress = null; previous = null; progressTicks = stillTicks = 0;
    }

    public void tick() {
        long now = owner.m_9236_().m_46467_();
        if (walking) {
            double moved = previous == null ? 0.0 : owner.m_20182_().m_82546_(previous).m_165925_();
            previous = owner.m_20182_();
            // Counts consecutive ticks with practically no movement.
            stillTicks = moved > 9.0e-6D ? 0 : stillTicks + 1;
            // progress marks the last point from which the owner got more than 0.15 away; the
            // measure is compared against 0.15 squared.
            if (owner.m_20182_().m_82546_(progress).m_165925_() > 0.15D * 0.15D) {
                progress = owner.m_20182_(); progressTicks = 0;
            } else progressTicks++;
            // Stalled after 12 still ticks, or after 40 ticks without leaving the 0.15 radius
            // around progress.
            boolean stalled = stillTicks >= STALL_TICKS || progressTicks >= 40;
            if (owner.m_21573_().m_26571_() || now - started >= 240L || stalled) {
                stop();
                // A stall retries soon, 8 ticks plus a small random delay; a normal end waits 40
                // ticks plus a random delay.
                if (stalled) { stalls++; next = now + 8L + owner.m_217043_().m_188503_(5); }
                else next = now + 40L + owner.m_217043_().m_188503_(80);
            } else {
                // Walking animation only while the owner is actually moving.
                owner.animateIfChanged(stillTicks <= 2 && moved > 9.0e-6D ? "Walking" : "Orion_Bow_Ready",
                        true, stillTicks <= 2 && moved > 9.0e-6D ? WALK_RATE : 1f);
                return;
            }
        }
        owner.animateIfChanged("Orion_Bow_Ready", true);
        if (now < next || !owner.m_20096_()) return;
        // Set before searching, so a failed search is retried at least 20 ticks later.
        next = now + 20L + owner.m_217043_().m_188503_(20);
        // A configured arena's center is converted to world space; otherwise the arena origin is
        // used.
        Vec3 center = owner.combat.arena.configured ? owner.combat.arena.world(owner.combat.arena.center)
                : owner.combat.arena.origin;
        for (int i = 0; i < 10; ++i) {
            double angle = owner.m_217043_().m_188500_() * Math.PI * 2.0;
            // Distance is 3 plus 5 times a random factor, in a random direction around the owner.
            double distance = 3.0 + owner.m_217043_().m_188500_() * 5.0;
            double x = owner.m_20185_() + Math.cos(angle) * distance;
            double z = owner.m_20189_() + Math.sin(angle) * distance;
            // Tries heights from two above to two below the owner's floored Y.
            for (int y = (int) Math.floor(owner.m_20186_()) + 2; y >= (int) Math.floor(owner.m_20186_()) - 2; --y) {
                if (!owner.m_9236_().m_46805_(BlockPos.m_274561_(x, y, z))) continue;
                Path path = owner.m_21573_().m_26524_(x, y, z, 0);
                if (path == null || !path.m_77403_() || path.m_77398_() == 0) continue;
                // The endpoint is the path's final node with its floor height recomputed; the
                // checks below test this point.
                Vec3 node = path.m_77382_(owner, path.m_77398_() - 1);
                double floor = WalkNodeEvaluator.m_77611_(owner.m_9236_(), path.m_77395_().m_77288_());
                Vec3 p = new Vec3(node.f_82479_, floor, node.f_82481_);
                // The owner's box shifted to the endpoint, used for the loaded, collision and
                // liquid tests.
                AABB box = owner.m_20191_().m_82383_(p.m_82546_(owner.m_20182_()));
                // Reject endpoints outside the arena, too close, in unloaded chunks, obstructed,
                // without ground directly beneath, or in liquid.
                if (p.m_82557_(center) > owner.combat.arena.radius * owner.combat.arena.radius) continue;
                if (p.m_82546_(owner.m_20182_()).m_165925_() < 1.0D) continue;
                if (!owner.m_9236_().m_46805_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_))
                        || !owner.m_9236_().m_46805_(BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)))
                    continue;
                if (!owner.m_9236_().m_45756_(owner, box)
                        || owner.m_9236_().m_45756_(owner, box.m_82386_(0.0D, -0.08D, 0.0D))
                        || owner.m_9236_().m_46855_(box)) continue;
                // The first candidate the navigator accepts starts the walk, and the remaining
                // samples are not tried.
                if (owner.m_21573_().m_26536_(path, WALK_SPEED)) {
                    walking = true; started = now; previous = progress = owner.m_20182_(); progressTicks = 0; stillTicks = 0; ++routes;
                    return;
                }
            }
        }
    }
}
