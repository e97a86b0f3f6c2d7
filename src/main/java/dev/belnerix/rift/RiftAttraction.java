/*
 * Holds the rift's pull rules: which targets count as hostile, and how one tick of inward movement
 * toward the center is computed and applied. ExRift calls hostile first and pull only when it is
 * true.
 */
package dev.belnerix.rift;

import dev.belnerix.bulls.BullAfflictions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

final class RiftAttraction {
    /**
     * The pull value that gives strength 1, the baseline speed profile.
     */
    private static final double NORMAL_STRENGTH = 0.075D;

    /**
     * A mob counts as hostile if it is an Enemy, is in the monster category, or targets the owner,
     * but never if the owner owns it.
     */
    static boolean hostile(ServerPlayer owner, LivingEntity target) {
        if (!(target instanceof Mob mob)) return false;
        if (mob instanceof OwnableEntity owned && owner.m_20148_().equals(owned.m_21805_())) return false;
        return mob instanceof Enemy || mob.m_6095_().m_20674_() == MobCategory.MONSTER
            || mob.m_5448_() == owner;
    }

    static boolean pull(Mob target, Vec3 delta, double distance, double radius, double force) {
        // Returns false without moving when pull is disabled, when the target is within 0.08
        // blocks of the center (which avoids dividing by a near-zero distance below), or when it
        // is beyond the radius.
        if (force <= 0.0D || distance <= 0.08D || distance > radius) return false;
        double strength = force / NORMAL_STRENGTH;
        double near = Mth.m_14008_(1.0D - distance / radius, 0.0D, 1.0D);
        // Example: pull 0.075 gives strength 1; at distance 3 of radius 6, near is 0.5 and speed
        // is 0.26 + 0.16 * 0.707 ≈ 0.373, which stays under the 0.50 cap.
        double speed = Math.min(0.50D, (0.26D + 0.16D * Math.sqrt(near)) * Math.sqrt(strength));
        // Caps speed at 0.55 of the distance so one step cannot pass the center; at distance 0.4
        // the cap is 0.22.
        speed = Math.min(speed, distance * 0.55D);
        Vec3 previous = target.m_20184_();
        Vec3 desired = delta.m_82490_(speed / distance);
        boolean stunned = BullAfflictions.stunned(target);
        boolean manualStep = target.m_21525_() || stunned;
        // Mobs without AI or that are stunned are moved straight along the desired vector; others
        // have their velocity blended toward it by min(1, 0.82 * strength).
        Vec3 velocity = manualStep ? desired
            : previous.m_165921_(desired, Math.min(1.0D, strength * 0.82D));
        double length = velocity.m_82553_();
        // Total speed is capped at 0.50 whichever way the velocity was found.
        if (length > 0.50D) velocity = velocity.m_82490_(0.50D / length);
        target.m_20256_(velocity);
        if (manualStep) {
            try {
                // The direct move runs with the pull velocity set, and the earlier velocity is
                // restored afterwards even if the move throws.
                target.m_6478_(MoverType.SELF, velocity);
                if (stunned) BullAfflictions.externalDisplacement(target);
            } finally {
                target.m_20256_(previous);
            }
        }
        // Both flags are raised on every successful pull, whichever movement path was taken.
        target.f_19864_ = true;
        target.f_19812_ = true;
        return true;
    }

    private RiftAttraction() {}
}
