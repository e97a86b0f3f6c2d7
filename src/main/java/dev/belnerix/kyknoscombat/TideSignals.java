/*
 * Sends a hit signal through TideNetwork when a fighter strikes a target, but only while the
 * fighter is in a ServerLevel.
 */
package dev.belnerix.kyknoscombat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class TideSignals {
  public static void hit(KyknosFighter fighter, LivingEntity target) {
    if (!(fighter.m_9236_() instanceof ServerLevel)) {
      return;
    }
    // A stored tideHitPoint takes priority; without one, the point is computed from the target.
    Vec3 point = fighter.tideHitPoint == null
        ? target.m_20191_().m_82399_()
        : fighter.tideHitPoint;
    Vec3 direction = target.m_20182_().m_82546_(fighter.m_20182_()).m_82541_();
    TideNetwork.hit(fighter, point, direction);
  }

  private TideSignals() {}
}
