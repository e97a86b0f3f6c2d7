package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Plans where one twin should stand against a target, alone or beside its partner, and tracks the
 * target's horizontal velocity between calls.
 */
public final class TwinsTactics {
    public enum Role { FRONT, FLANK, QUEUE, SOLO }
    public record Plan(Vec3 point, Path path, Role role, double speed) {}
    /**
     * Long.MIN_VALUE in sampledAt means no sample yet, so the first call after reset() is never
     * throttled.
     */
    private long sampledAt = Long.MIN_VALUE; private long roleUntil; private Vec3 previousTarget; private Vec3 velocity = Vec3.ZERO;
    private UUID targetId; private UUID frontId; private int side = 1; private boolean velocityReady;
    public void reset() { sampledAt = Long.MIN_VALUE; previousTarget = null; frontId = null; targetId = null; velocity = Vec3.ZERO; roleUntil = 0L; velocityReady = false; }
    /**
     * Samples the target at most once every 2 ticks and keeps the front role fixed for 50 ticks at
     * a time, so the plan does not flip-flop.
     */
    private void update(AloEntity self, LivingEntity target, TwinsEncounter pair, long now) {
        // A new target clears all history. Side is +1 when the pair id hash is even and -1
        // otherwise, including negative odd hashes.
        if (!target.getUUID().equals(targetId)) { reset(); targetId = target.getUUID(); side = pair.id.hashCode() % 2 == 0 ? 1 : -1; }
        // Fewer than 2 ticks since the last sample keeps the previous velocity and roles
        // unchanged.
        if (sampledAt != Long.MIN_VALUE && now - sampledAt < 2L) return;
        if (previousTarget != null) {
            // The result is blocks per tick, with Y dropped. Example: 0.6 blocks moved over 2
            // ticks gives 0.3.
            Vec3 v = target.position().subtract(previousTarget).multiply(1, 0, 1).scale(1.0 / Math.max(1L, now - sampledAt));
            // Jumps (teleports) reset the estimate; otherwise clamp and smooth the observed horizontal speed
            if (v.horizontalDistance() > 1.25) velocity = Vec3.ZERO; else { if (v.horizontalDistance() > 0.45) v = v.normalize().scale(0.45); velocity = velocity.scale(0.30).add(v.scale(0.70)); }
            // Ready only once a second sample exists, because the first sample has nothing to
            // compare against.
            velocityReady = true;
        }
        previousTarget = target.position(); sampledAt = now;
        AloEntity partner = pair.partner(self);
        if (partner != null && partner.isAlive() && pair.state.equals("DUAL")) {
            AloEntity alo = self.isAde() ? partner : self, ade = self.isAde() ? self : partner;
            // Alo takes the front only when more than 1.8 blocks closer than Ade. Example: Alo 3.0
            // and Ade 4.5 gives 4.8 < 4.5, which is false, so Ade leads.
            if (frontId == null || now >= roleUntil) { frontId = alo.distanceTo(target) + 1.8 < ade.distanceTo(target) ? alo.getUUID() : ade.getUUID(); roleUntil = now + 50L; }
        } else frontId = self.getUUID();
    }
    public Plan plan(AloEntity self, LivingEntity target, TwinsEncounter pair, long now) {
        update(self, target, pair, now); AloEntity partner = pair.partner(self); boolean dual = partner != null && partner.isAlive() && pair.state.equals("DUAL"); boolean front = !dual || self.getUUID().equals(frontId);
        // Standing within 0.1 blocks of the target gives no usable direction, so +Z is used
        // instead.
        Vec3 away = self.position().subtract(target.position()).multiply(1, 0, 1); double distance = away.horizontalDistance(); away = away.horizontalDistanceSqr() < .01 ? new Vec3(0,0,1) : away.normalize();
        // Leads the target by 5 ticks of motion, capped at 0.9 blocks. Example: 0.3 blocks per
        // tick gives 1.5, capped to 0.9. There is no lead without line of sight.
        Vec3 predicted = self.hasLineOfSight(target) ? velocity.scale(5.0) : Vec3.ZERO; if (predicted.horizontalDistance() > .9) predicted = predicted.normalize().scale(.9); Vec3 at = target.position().add(predicted);
        Role role = dual ? (front ? Role.FRONT : Role.FLANK) : Role.SOLO; Vec3 wanted = away;
        // The flanker swings 100° off the partner's bearing, but only when already on the
        // partner's side (dot > 0.25) or more than 4 blocks out.
        if (dual && !front) { Vec3 p = partner.position().subtract(target.position()).multiply(1,0,1); if (p.horizontalDistanceSqr() > .01) { p = p.normalize(); if (away.dot(p) > .25 || distance > 4.0) wanted = p.yRot((float) (side * Math.toRadians(100.0))); } }
        // A goal not ahead of the target's motion is moved to 55° off its heading, with front and
        // flank on opposite sides.
        if (velocity.horizontalDistance() > .08 && wanted.dot(velocity.normalize()) < .15) wanted = velocity.normalize().yRot((float) Math.toRadians((front ? -side : side) * 55));
        // The standoff is shorter while the target moves and slightly longer for the flanker.
        double direct = velocity.horizontalDistance() > .08 ? (front ? .95 : 1.15) : (front ? 1.65 : 1.80); Vec3 point = at.add(wanted.scale(direct));
        boolean blockedLane = dual && blocks(self, partner, point);
        // The sidestep is 1.65 blocks perpendicular to the target bearing and 0.25 further away,
        // so the twin waits instead of walking through its partner.
        if (blockedLane) { point = self.position().add(new Vec3(-away.z,0,away.x).scale((front ? -side : side) * 1.65)).add(away.scale(.25)); role = Role.QUEUE; }
        // Positive when the target moves away from this twin.
        double speed = 1.0; double retreat = velocity.dot(away.scale(-1.0));
        if (distance > 4.0 && distance < 15.0 && retreat > .075 && self.hasLineOfSight(target)) {
            // The burst lasts 16 or 20 ticks. Its cooldown counts from the burst start, not the
            // end.
            if (now >= self.combat.burstReadyAt) { self.combat.burstUntil = now + (self.isAde() ? 16 : 20); self.combat.burstReadyAt = now + (self.isAde() ? 100 : 80); }
            if (now < self.combat.burstUntil) speed = self.isAde() ? 1.18 : 1.28;
        }
        Path path = reachable(self, point);
        // Turning -200° mirrors the +100° flank to the partner's other side. If that works, the
        // side flip is kept for later plans.
        if (path == null && role == Role.FLANK) { wanted = wanted.yRot((float) (-side * Math.toRadians(200.0))); point = at.add(wanted.scale(direct)); path = reachable(self, point); if (path != null) side = -side; }
        // The last resort queues behind a nearby partner that is closer to the target, otherwise
        // it heads straight for the target. The path can still be null.
        if (path == null) { role = dual ? Role.QUEUE : Role.SOLO; point = dual && self.distanceToSqr(partner) < 5.0 && partner.distanceToSqr(target) < self.distanceToSqr(target) ? partner.position().add(away.scale(1.55)) : target.position(); path = reachable(self, point); }
        return new Plan(point, path, role, speed);
    }
    /**
     * Also advances the sampling, so calling it counts toward the 2-tick throttle.
     */
    public Vec3 targetVelocity(AloEntity self, LivingEntity target, TwinsEncounter pair, long now) { update(self, target, pair, now); return velocity; }
    public boolean velocityReady() { return velocityReady; }
    // True when the partner stands in, or is about to drift into, the straight lane toward the goal
    private static boolean blocks(AloEntity self, AloEntity partner, Vec3 point) { Vec3 lane = point.subtract(self.position()).multiply(1,0,1); double d=lane.horizontalDistance(); if (d < .1 || self.distanceToSqr(partner) > 12.0) return false; Vec3 partnerRay = partner.position().subtract(self.position()).multiply(1,0,1), ray=lane.scale(1.0/d); double along=partnerRay.dot(ray); Vec3 future = partnerRay.add(partner.getDeltaMovement().subtract(self.getDeltaMovement()).multiply(1,0,1).scale(3.0)); double offline=future.subtract(ray.scale(future.dot(ray))).horizontalDistance(); return along > -.3 && along < d + .5 && offline < 1.25; }
    // Tries the goal at its own height, one above and one below; needs ground underfoot, free room and a complete path
    private static Path reachable(AloEntity entity, Vec3 point) { for (int y : new int[]{0,1,-1}) { BlockPos pos = BlockPos.containing(point.x, point.y + y, point.z); if (!entity.level().getBlockState(pos.below()).isCollisionShapeFullBlock(entity.level(), pos.below()) && entity.level().getBlockState(pos.below()).getCollisionShape(entity.level(), pos.below()).isEmpty()) continue; if (!entity.level().noCollision(entity, entity.getBoundingBox().move(pos.getX() + .5 - entity.getX(), pos.getY() - entity.getY(), pos.getZ() + .5 - entity.getZ()))) continue; Path p = entity.getNavigation().createPath(pos, 0); if (p != null && p.canReach()) return p; } return null; }
}
