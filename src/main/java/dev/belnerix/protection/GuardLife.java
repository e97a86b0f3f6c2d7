/*
 * Answers health and life questions from the guard's own health value when it has one, and from
 * the entity's own methods otherwise. accepted is the single source: it gives NaN when the guard
 * has no say, and health, alive and dying then fall back to the entity. When f_46443_ is set it
 * asks GuardClientLife instead. repair only acts while the guard holds a finite positive health.
 */
package dev.belnerix.protection;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

public final class GuardLife {
  /** Guarded health of the entity, or NaN when the guard has no say. */
  public static float accepted(LivingEntity e) {
    if (e.m_9236_() == null) return Float.NaN;
    if (e.m_9236_().f_46443_) return GuardClientLife.accepted(e);
    // A value comes back only for an entity that is protected and already initialized. Otherwise
    // NaN sends callers to the vanilla path.
    return SharedGuard.protects(e) && SharedGuard.initialized(e)
        ? SharedGuard.read(e, SharedGuard.raw(e))
        : Float.NaN;
  }

  public static float health(LivingEntity e) {
    float h = accepted(e);
    return Float.isNaN(h) ? e.m_21223_() : h;
  }

  public static boolean alive(LivingEntity e) {
    float h = accepted(e);
    // A guarded value of 0F or less counts as dead, and so does m_213877_() being true, whatever
    // the health.
    return Float.isNaN(h) ? e.m_6084_() : h > 0F && !e.m_213877_();
  }

  public static boolean dying(LivingEntity e) {
    float h = accepted(e);
    return Float.isNaN(h) ? e.m_21224_() : h <= 0F;
  }

  public static boolean livingAuthority(LivingEntity e) {
    float h = accepted(e);
    // NaN and infinities fail isFinite, so 12.5F gives true while 0F, NaN or +Infinity give false.
    return Float.isFinite(h) && h > 0F;
  }

  public static void repair(LivingEntity e) {
    if (!livingAuthority(e)) return;
    ((GuardLivingAccess) e).oe$clearDeath();
    // Only the DYING pose is reset. Any other pose is left as it is.
    if (e.m_20089_() == Pose.DYING)
      e.m_20124_(Pose.STANDING);
  }

  private GuardLife() {}
}
