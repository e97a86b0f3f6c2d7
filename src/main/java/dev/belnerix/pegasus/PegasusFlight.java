/*
 * Tuning constants and a pure velocity function for pegasus flight. glide turns current motion,
 * look vector and pitch in degrees into the next tick's motion without touching any entity.
 */
package dev.belnerix.pegasus;

import net.minecraft.world.phys.Vec3;

public final class PegasusFlight {
   public static final double RUN = 1.4228999999999998;
   public static final double WALK = .35;
   public static final double ASCEND = .5625000000000001;
   public static final int LIFETIME = 2400;
   public static final int COOLDOWN = 1200;
   public static final int CHARGE = 40;
   public static final double STEP_HEIGHT = 2.0;
   public static final double HEROIC_DISTANCE = 12.0;
   public static final double HEROIC_WIDTH = 5.0;

   /**
    * Lift is cos² of pitch, reduced when the look vector is shorter than .4. Level flight at full
    * lift sinks by .02 per tick, part of any fall becomes forward speed, and pitch below 0 trades
    * horizontal speed for 3.2 times as much climb. The horizontal part is then steered 10% toward
    * the look direction at unchanged speed, and drag is applied last.
    */
   public static Vec3 glide(Vec3 v, Vec3 look, float pitch) {
      double p = pitch * Math.PI / 180.0;
      double flat = Math.hypot(look.f_82479_, look.f_82481_);
      double speed = Math.hypot(v.f_82479_, v.f_82481_);
      double lift = Math.cos(p);
      lift = lift * lift * Math.min(1.0, look.m_82553_() / .4);

      v = v.m_82520_(0, .08 * (-1.0 + lift * .75), 0);
      if (v.f_82480_ < 0 && flat > 1.0e-6) {
         double a = -v.f_82480_ * .1 * lift;
         v = v.m_82520_(look.f_82479_ * a / flat, a, look.f_82481_ * a / flat);
      }
      if (p < 0 && flat > 1.0e-6) {
         double a = speed * -Math.sin(p) * .04;
         v = v.m_82520_(-look.f_82479_ * a / flat, a * 3.2, -look.f_82481_ * a / flat);
      }
      if (flat > 1.0e-6) {
         v = v.m_82520_((look.f_82479_ / flat * speed - v.f_82479_) * .10, 0, (look.f_82481_ / flat * speed - v.f_82481_) * .10);
      }
      return v.m_82542_(.99, .98, .99);
   }

   public static boolean finite(Vec3 v) { return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_); }
   private PegasusFlight() {}
}
