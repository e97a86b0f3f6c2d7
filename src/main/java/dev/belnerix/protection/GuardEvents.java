/*
 * Decides, on the side where f_46443_ is unset, whether the guard vetoes a living event, and picks
 * the listener list the event is sent to. Damage events are tested against SharedGuard.blockDamage
 * and GuardDamage.absolute, and drops and death events against SharedGuard.blockDeath. A vetoed
 * event is marked canceled where it can be, and gets the shared empty list, so none of its
 * listeners run.
 */
package dev.belnerix.protection;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.ListenerList;

public final class GuardEvents {
  /**
   * Shared by every vetoed event. Nothing in this class adds listeners to it, so returning it
   * means the event reaches no listener.
   */
  private static final ListenerList EMPTY = new ListenerList();

  /** Cancels the event and hides all listeners when the guard rejects it on the server. */
  public static ListenerList listeners(LivingEvent event, ListenerList normal) {
    LivingEntity e = event.getEntity();
    // The event goes on unchanged when there is no entity, no m_9236_() or f_46443_ is set.
    if (e == null || e.m_9236_() == null || e.m_9236_().f_46443_) return normal;

    boolean no = false;
    // The three damage event types share one test: veto if blockDamage rejects this source and
    // amount, or if absolute holds for the entity. Any LivingEvent type not listed leaves no
    // false.
    if (event instanceof LivingAttackEvent attack)
      no = SharedGuard.blockDamage(e, attack.getSource(), attack.getAmount())
           || GuardDamage.absolute(e);
    else if (event instanceof LivingHurtEvent hurt)
      no = SharedGuard.blockDamage(e, hurt.getSource(), hurt.getAmount())
           || GuardDamage.absolute(e);
    else if (event instanceof LivingDamageEvent damage)
      no = SharedGuard.blockDamage(e, damage.getSource(), damage.getAmount())
           || GuardDamage.absolute(e);
    else if (event instanceof LivingDropsEvent) no = SharedGuard.blockDeath(e);
    else if (event instanceof LivingDeathEvent) no = SharedGuard.blockDeath(e);
    if (!no) return normal;
    // Only cancelable events are flagged. A vetoed event that can't be canceled still gets EMPTY,
    // so its listeners are skipped anyway.
    if (event.isCancelable() && !event.isCanceled()) event.setCanceled(true);
    return EMPTY;
  }

  private GuardEvents() {}
}
