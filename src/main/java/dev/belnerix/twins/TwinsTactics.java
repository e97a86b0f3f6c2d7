/*
 * Works out where one of a pair of Alo bosses should move against its target and how fast. update
 * samples the target's horizontal velocity at most once every 2 ticks, smooths it, and chooses
 * which living partner leads while the pair's state is "DUAL". plan turns that shared estimate
 * into a goal point, a finished navigation path, a role and a speed multiplier. Each instance
 * keeps its state for a single target id and clears it when the target changes, so one instance
 * serves one entity.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class TwinsTactics {
    /**
     * QUEUE replaces FRONT or FLANK when the partner blocks the lane or no path is found; SOLO
     * covers every case without a living partner in "DUAL" state.
     */
    public enum Role { FRONT, FLANK, QUEUE, SOLO }
    public record Plan(Vec3 point, Path path, Role role, double speed) {}
    /**
     * Long.MIN_VALUE in sampledAt means nothing has been sampled yet; velocity is in blocks per
     * tick, horizontal only.
     */
    private long sampledAt = Long.MIN_VALUE; private long roleUntil; private Vec3 previousTarget; private Vec3 velocity = Vec3.f_82478_;
    /**
     * side is +1 or -1 and picks which way flanks and offsets turn; plan flips it when the
     * mirrored flank is the reachable one.
     */
    private UUID targetId; private UUID frontId; private int side = 1; private boolean velocityReady;
    public void reset() { sampledAt = Long.MIN_VALUE; previousTarget = null; frontId = null; targetId = null; velocity = Vec3.f_82478_; roleUntil = 0L; velocityReady = false; }
    private void update(AloEntity self, LivingEntity target, TwinsEncounter pair, long now) {
        // A new target starts from a clean state, and the parity of the pair id's hash gives each
        // pair a fixed starting side.
        if (!target.m_20148_().equals(targetId)) { reset(); targetId = target.m_20148_(); side = pair.id.hashCode() % 2 == 0 ? 1 : -1; }
        if (sampledAt != Long.MIN_VALUE && now - sampledAt < 2L) return;
        if (previousTarget != null) {
            // Displacement is divided by the ticks since the last sample: moving 0.6 blocks over 2
            // ticks gives 0.3 per tick, under the 0.45 cap, so the estimate becomes 0.3 × old +
            // 0.7 × 0.3.
            Vec3 v = target.m_20182_().m_82546_(previousTarget).m_82542_(1, 0, 1).m_82490_(1.0 / Math.max(1L, now - sampledAt));
            // Jumps (teleports) reset the estimate; otherwise clamp and smooth the observed horizontal speed
            if (v.m_165924_() > 1.25) velocity = Vec3.f_82478_; else { if (v.m_165924_() > 0.45) v = v.m_82541_().m_82490_(0.45); velocity = velocity.m_82490_(0.30).m_82549_(v.m_82490_(0.70)); }
            velocityReady = true;
        }
        previousTarget = target.m_20182_(); sampledAt = now;
        AloEntity partner = pair.partner(self);
        if (partner != null && partner.m_6084_() && pair.state.equals("DUAL")) {
            AloEntity alo = self.isAde() ? partner : self, ade = self.isAde() ? self : partner;
            // Alo leads only when closer by more than 1.8 blocks, otherwise Ade does, and the
            // choice holds for 50 ticks: at 5 and 6.5 blocks, 6.8 < 6.5 fails, so Ade leads.
            if (frontId == null || now >= roleUntil) { frontId = alo.m_20270_(target) + 1.8 < ade.m_20270_(target) ? alo.m_20148_() : ade.m_20148_(); roleUntil = now + 50L; }
        } else frontId = self.m_20148_();
    }
    public Plan plan(AloEntity self, LivingEntity target, TwinsEncounter pair, long now) {
        update(self, target, pair, now); AloEntity partner = pair.partner(self); boolean dual = partner != null && partner.m_6084_() && pair.state.equals("DUAL"); boolean front = !dual || self.m_20148_().equals(frontId);
        // away points from the target to self; when both stand on the same column it falls back to
        // +Z so later normalising never divides by zero.
        Vec3 away = self.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1); double distance = away.m_165924_(); away = away.m_165925_() < .01 ? new Vec3(0,0,1) : away.m_82541_();
        // The target is led by 5 ticks of smoothed velocity, capped at 0.9 blocks, and only while
        // it is in sight.
        Vec3 predicted = self.m_142582_(target) ? velocity.m_82490_(5.0) : Vec3.f_82478_; if (predicted.m_165924_() > .9) predicted = predicted.m_82541_().m_82490_(.9); Vec3 at = target.m_20182_().m_82549_(predicted);
        Role role = dual ? (front ? Role.FRONT : Role.FLANK) : Role.SOLO; Vec3 wanted = away;
        // The flanker takes its partner's bearing rotated 100° toward side, but only when it is on
        // roughly the same side as the partner (dot above 0.25) or farther than 4 blocks.
        if (dual && !front) { Vec3 p = partner.m_20182_().m_82546_(target.m_20182_()).m_82542_(1,0,1); if (p.m_165925_() > .01) { p = p.m_82541_(); if (away.m_82526_(p) > .25 || distance > 4.0) wanted = p.m_82524_((float) (side * Math.toRadians(100.0))); } }
        // For a moving target, a bearing not ahead of its heading (dot below 0.15) is swapped for
        // one 55° off the heading, mirrored between leader and flanker.
        if (velocity.m_165924_() > .08 && wanted.m_82526_(velocity.m_82541_()) < .15) wanted = velocity.m_82541_().m_82524_((float) Math.toRadians((front ? -side : side) * 55));
        // Standoff distance from the predicted point shrinks when the target is moving.
        double direct = velocity.m_165924_() > .08 ? (front ? .95 : 1.15) : (front ? 1.65 : 1.80); Vec3 point = at.m_82549_(wanted.m_82490_(direct));
        boolean blockedLane = dual && blocks(self, partner, point);
        // Sidesteps 1.65 blocks perpendicular to away, on opposite sides for leader and follower,
        // plus 0.25 blocks back, so the pair spreads out instead of stacking.
        if (blockedLane) { point = self.m_20182_().m_82549_(new Vec3(-away.f_82481_,0,away.f_82479_).m_82490_((front ? -side : side) * 1.65)).m_82549_(away.m_82490_(.25)); role = Role.QUEUE; }
        // Positive retreat means the target is moving away from self.
        double speed = 1.0; double retreat = velocity.m_82526_(away.m_82490_(-1.0));
        if (distance > 4.0 && distance < 15.0 && retreat > .075 && self.m_142582_(target)) {
            // A new burst starts only once the cooldown has passed: Ade gets 16 ticks then waits
            // 100, the other gets 20 then waits 80.
            if (now >= self.combat.burstReadyAt) { self.combat.burstUntil = now + (self.isAde() ? 16 : 20); self.combat.burstReadyAt = now + (self.isAde() ? 100 : 80); }
            if (now < self.combat.burstUntil) speed = self.isAde() ? 1.18 : 1.28;
        }
        Path path = reachable(self, point);
        // The flank is retried on the mirrored side (200° back), and side adopts that mirror only
        // when it yields a path.
        if (path == null && role == Role.FLANK) { wanted = wanted.m_82524_((float) (-side * Math.toRadians(200.0))); point = at.m_82549_(wanted.m_82490_(direct)); path = reachable(self, point); if (path != null) side = -side; }
        // Squared distances: within about 2.24 blocks of a partner that is closer to the target,
        // queue 1.55 blocks behind the partner; otherwise head straight for the target.
        if (path == null) { role = dual ? Role.QUEUE : Role.SOLO; point = dual && self.m_20280_(partner) < 5.0 && partner.m_20280_(target) < self.m_20280_(target) ? partner.m_20182_().m_82549_(away.m_82490_(1.55)) : target.m_20182_(); path = reachable(self, point); }
        return new Plan(point, path, role, speed);
    }
    public Vec3 targetVelocity(AloEntity self, LivingEntity target, TwinsEncounter pair, long now) { update(self, target, pair, now); return velocity; }
    public boolean velocityReady() { return velocityReady; }
    // True when the partner stands in, or is about to drift into, the straight lane toward the goal
    private static boolean blocks(AloEntity self, AloEntity partner, Vec3 point) { Vec3 lane = point.m_82546_(self.m_20182_()).m_82542_(1,0,1); double d=lane.m_165924_(); if (d < .1 || self.m_20280_(partner) > 12.0) return false; Vec3 partnerRay = partner.m_20182_().m_82546_(self.m_20182_()).m_82542_(1,0,1), ray=lane.m_82490_(1.0/d); double along=partnerRay.m_82526_(ray); Vec3 future = partnerRay.m_82549_(partner.m_20184_().m_82546_(self.m_20184_()).m_82542_(1,0,1).m_82490_(3.0)); double offline=future.m_82546_(ray.m_82490_(future.m_82526_(ray))).m_165924_(); return along > -.3 && along < d + .5 && offline < 1.25; }
    // Tries the goal at its own height, one above and one below; needs ground underfoot, free room and a complete path
    private static Path reachable(AloEntity entity, Vec3 point) { for (int y : new int[]{0,1,-1}) { BlockPos pos = BlockPos.m_274561_(point.f_82479_, point.f_82480_ + y, point.f_82481_); if (!entity.m_9236_().m_8055_(pos.m_7495_()).m_60838_(entity.m_9236_(), pos.m_7495_()) && entity.m_9236_().m_8055_(pos.m_7495_()).m_60812_(entity.m_9236_(), pos.m_7495_()).m_83281_()) continue; if (!entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82386_(pos.m_123341_() + .5 - entity.m_20185_(), pos.m_123342_() - entity.m_20186_(), pos.m_123343_() + .5 - entity.m_20189_()))) continue; Path p = entity.m_21573_().m_7864_(pos, 0); if (p != null && p.m_77403_()) return p; } return null; }
}
