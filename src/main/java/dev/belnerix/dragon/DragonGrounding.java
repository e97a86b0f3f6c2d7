/*
 * Keeps a dragon on the ground inside its arena: positions must be finite, pass dragon.contains,
 * and lie from 4 below to 8 above home height. beforeTick and afterTick bracket the entity tick,
 * teleporting back to the last safe position or home when out of bounds and clamping velocity both
 * times. movement clamps a requested move and falls back to a single-axis slide or no move. safe
 * is updated only when a tick ends inside.
 */
package dev.belnerix.dragon;

import net.minecraft.world.phys.Vec3;

public final class DragonGrounding {
    public static final double MAX_HORIZONTAL_STEP = 1.15D;
    private final ColchianDragon dragon;
    private Vec3 safe;

    public DragonGrounding(ColchianDragon dragon) { this.dragon = dragon; }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    public boolean inside(Vec3 position) {
        return finite(position) && dragon.contains(position) && (dragon.home == null
                || position.f_82480_ >= dragon.home.f_82480_ - 4D
                    && position.f_82480_ <= dragon.home.f_82480_ + 8D);
    }

    public void reset(Vec3 position) {
        safe = position;
        dragon.m_20256_(Vec3.f_82478_);
        dragon.m_21573_().m_26573_();
    }

    public void beforeTick() {
        if (dragon.home == null || !dragon.m_6084_()) return;
        var position = dragon.m_20182_();
        // Also restores when the dragon is more than 4 blocks from the last safe point, compared
        // as squared distance 16.
        if (!inside(position) || safe != null && position.m_82557_(safe) > 16.0D) restore();
        // Gravity is forced back on every tick.
        dragon.m_20242_(false);
        dragon.m_20256_(clamp(dragon.m_20184_()));
    }

    public void afterTick() {
        if (dragon.home == null || !dragon.m_6084_()) return;
        if (!inside(dragon.m_20182_())) restore();
        else safe = dragon.m_20182_();
        dragon.m_20256_(clamp(dragon.m_20184_()));
    }

    public Vec3 movement(Vec3 requested) {
        var movement = clamp(requested);
        // With no home, any clamped move is allowed.
        if (dragon.home == null || inside(dragon.m_20182_().m_82549_(movement))) return movement;
        // Each fallback keeps the vertical part and one horizontal axis.
        var x = new Vec3(movement.f_82479_, movement.f_82480_, 0.0D);
        var z = new Vec3(0.0D, movement.f_82480_, movement.f_82481_);
        if (inside(dragon.m_20182_().m_82549_(x))) return x;
        if (inside(dragon.m_20182_().m_82549_(z))) return z;
        return Vec3.f_82478_;
    }

    private static Vec3 clamp(Vec3 vector) {
        if (!finite(vector)) return Vec3.f_82478_;
        double horizontal = vector.m_165924_();
        // A horizontal speed of 2.3 scales by 0.5 to 1.15; vertical speed is held between -1.25
        // and 0.25, so the dragon cannot climb fast.
        double scale = horizontal > MAX_HORIZONTAL_STEP ? MAX_HORIZONTAL_STEP / horizontal : 1.0D;
        return new Vec3(vector.f_82479_ * scale, Math.max(-1.25D, Math.min(0.25D, vector.f_82480_)),
                vector.f_82481_ * scale);
    }

    private void restore() {
        // Falls back to home when there is no safe point or it is no longer inside.
        var anchor = safe != null && inside(safe) ? safe : dragon.home;
        if (anchor == null) return;
        dragon.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        reset(anchor);
        // Zeroing fall distance avoids fall damage from the teleport, and the impulse flag marks
        // the motion for syncing.
        dragon.f_19789_ = 0.0F;
        dragon.f_19812_ = true;
        dragon.resetHeading();
    }
}
