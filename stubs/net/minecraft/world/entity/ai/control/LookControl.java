// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: turns a mob's head toward a point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob f_24937_;
    protected float f_24938_, f_24939_;   // yMaxRotSpeed, xMaxRotAngle
    protected int f_186068_;              // lookAtCooldown
    protected double f_24941_, f_24942_, f_24943_;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }


    public void m_24960_(Entity entity, float yMax, float xMax) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMax, xMax);
    }

    public void m_24946_(double x, double y, double z) {
        // Fixed 10 and 40 here; Minecraft asks the mob for its head turn speed and pitch limit.
        m_24950_(x, y, z, 10.0F, 40.0F);
    }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        f_24941_ = x; f_24942_ = y; f_24943_ = z;
        f_24938_ = yMax; f_24939_ = xMax;
        f_186068_ = 2;
    }

    public void m_8128_() {
        // With no cooldown left, the head stays put here; Minecraft turns it back toward the body.
        if (f_186068_ > 0) {
            --f_186068_;
            double dx = f_24941_ - f_24937_.m_20185_(), dy = f_24942_ - f_24937_.m_20188_(), dz = f_24943_ - f_24937_.m_20189_();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5D || Math.abs(horiz) > 1.0E-5D) {
                float yaw = (float) (Mth.m_14136_(dz, dx) * (180F / Math.PI)) - 90.0F;
                float pitch = (float) (-(Mth.m_14136_(dy, horiz) * (180F / Math.PI)));
                f_24937_.f_20885_ = rotateTowards(f_24937_.f_20885_, yaw, f_24938_);
                f_24937_.m_146926_(rotateTowards(f_24937_.m_146909_(), pitch, f_24939_));
            }
        }
    }

    protected float rotateTowards(float from, float to, float max) {
        float d = Mth.m_14118_(from, to);
        return from + Mth.m_14036_(d, -max, max);
    }
}
