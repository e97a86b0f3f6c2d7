/*
 * Pins the max-health attribute of guarded players and bosses to a remembered value. maximum()
 * keeps one State per attribute instance, holding the accepted value and a detached snapshot of
 * the attribute. While the owner is unprotected, not joined or loading, the snapshot follows the
 * live value. While it is protected, any drift is undone by copying the snapshot back. mutate
 * gates edits: protected attributes accept them only from approved callers found by stack walking,
 * and a finite positive result becomes the new snapshot. The EDIT thread-local marks the attribute
 * this class is editing, so re-entrant calls pass straight through.
 */
package dev.belnerix.protection;

import com.google.common.collect.Multimap;

import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.coeus.CoeusAttributeTheft;
import dev.belnerix.coeus.CoeusCombat;
import dev.belnerix.coeus.CoeusCopies;
import dev.belnerix.coeus.CoeusEffects;
import dev.belnerix.crown.CrownState;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.fortress.FortressData;
import dev.belnerix.mirror.rite.RiteSnapshot;
import dev.belnerix.oracle.OracleBlessings;
import dev.belnerix.titan.TitanHebe;
import dev.belnerix.trials.DivineTrialLifecycle;
import dev.belnerix.twins.FateContract;
import dev.belnerix.twins.TwinsRelics;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.commands.AttributeCommand;
import net.minecraft.world.effect.HealthBoostMobEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class GuardMaximum {
  /**
   * The owner is held weakly so the state never keeps an entity alive. saved is a standalone copy
   * whose callback does nothing.
   */
  private static final class State {
    final WeakReference<LivingEntity> owner;

    double value;
    AttributeInstance saved;

    State(LivingEntity owner, AttributeInstance attribute) {
      this.owner = new WeakReference<>(owner);
      this.value = attribute.m_22135_();
      this.saved =
          new AttributeInstance(attribute.m_22099_(), i -> {});
      copy(attribute, saved);
    }
  }

  /**
   * Weak keys let an entry go once its attribute instance is collected. The wrapper serialises map
   * access, and each State is additionally locked while in use.
   */
  private static final Map<AttributeInstance, State> STATES =
      Collections.synchronizedMap(new WeakHashMap<>());

  private static final ThreadLocal<AttributeInstance> EDIT =
      new ThreadLocal<>();

  private static final StackWalker WALK = StackWalker.getInstance(
      StackWalker.Option.RETAIN_CLASS_REFERENCE);

  private static void copy(AttributeInstance source, AttributeInstance target) {
    target.m_22102_(source);
  }

  static void joined(LivingEntity living) {
    living.m_21233_();
  }

  public static float maximum(LivingEntity living, float actual) {
    if (living.m_9236_() == null
        || living.m_9236_().f_46443_) return actual;
    // Only joined players and registered bosses are pinned. Every other entity keeps its computed
    // value.
    if (!SharedGuard.joined(living)
        || !(living instanceof Player || BossRegistry.isBoss(living)))
      return actual;

    AttributeInstance maxHealth =
        living.m_21051_(Attributes.f_22276_);
    if (maxHealth == null) return actual;

    // The first call captures the current value and a snapshot as the baseline.
    State state = STATES.computeIfAbsent(maxHealth,
        ignored -> new State(living, maxHealth));
    synchronized (state) {
      // This attribute is being rewritten by this class further up the stack, so the raw value is
      // returned to avoid recursing.
      if (EDIT.get() == maxHealth) return actual;
      if (!SharedGuard.protects(living)
          || !SharedGuard.joined(living)
          || SharedGuard.loading(living)) {
        // While unguarded, the baseline tracks changes. For example, with a stored 20 and an
        // actual 40F, value becomes 40 and the snapshot is recopied. 0F or NaN leave the baseline
        // as it is.
        if (Float.isFinite(actual) && actual > 0F
            && (float) state.value != actual) {
          state.value = actual;
          copy(maxHealth, state.saved);
        }
        return actual;
      }
      // Bit patterns are compared, so 0F and -0F count as different. With a stored 40 and an
      // actual 60F, the snapshot is copied back into the live attribute and 40F is returned.
      if (Float.floatToIntBits(actual)
          != Float.floatToIntBits((float) state.value)) {
        AttributeInstance old = EDIT.get();
        // While the copy runs, any maximum or mutate call on this attribute sees EDIT and passes
        // through.
        EDIT.set(maxHealth);
        try {
          copy(state.saved, maxHealth);
        } finally {
          if (old == null) EDIT.remove();
          else EDIT.set(old);
        }
      }
      return (float) state.value;
    }
  }

  /**
   * Classes accepted as the nearest caller outside the attribute plumbing.
   */
  private static final Set<Class<?>> OWN = Set.of(
      CrownState.class,
      CoeusAttributeTheft.class,
      ForgeBossGrowth.class,
      DivineTrialLifecycle.class,
      FortressData.class,
      TitanHebe.class,
      TwinsRelics.class,
      FateContract.class,
      OracleBlessings.class,
      RiteSnapshot.class,
      CoeusCombat.class,
      CoeusEffects.class,
      CoeusCopies.class);

  /**
   * LivingEntity method names accepted as the first caller after the attribute and effect frames.
   */
  private static final Set<String> NATIVE = Set.of(
      "collectEquipmentChanges", "handleEquipmentChanges",
      "detectEquipmentUpdates", "onEffectAdded", "onEffectRemoved",
      "onEffectUpdated", "m_21319_", "m_21142_", "m_21315_",
      "m_142540_", "m_7285_", "m_141973_");

  /**
   * Accepts the edit when the nearest outside caller is one of the mod's own systems or the
   * attribute command, or when the first caller past the attribute and effect plumbing is a
   * known vanilla equipment or effect method of LivingEntity.
   */
  private static boolean legalCaller() {
    return WALK.walk(stack -> {
      // Only the top 40 frames are taken, before filtering. This class, GuardBoundary,
      // AttributeInstance, classes in Object's module and collection or map types are dropped.
      List<StackWalker.StackFrame> frames = stack
          .limit(40)
          .filter(frame -> {
            Class<?> owner = frame.getDeclaringClass();
            return owner != GuardMaximum.class
                && owner != GuardBoundary.class
                && owner != AttributeInstance.class
                && owner.getModule() != Object.class.getModule()
                && !Collection.class.isAssignableFrom(owner)
                && !Map.class.isAssignableFrom(owner)
                && !Multimap.class.isAssignableFrom(owner);
          })
          .toList();
      if (frames.isEmpty()) return false;
      Class<?> mutator = frames.get(0).getDeclaringClass();
      if (OWN.contains(mutator)
          || mutator == AttributeCommand.class) return true;
      // AttributeMap and effect frames are skipped, and the first other frame decides. For
      // example, AttributeMap then LivingEntity.m_21319_ is accepted, while MobEffect then any
      // other class is refused.
      for (StackWalker.StackFrame frame : frames) {
        Class<?> owner = frame.getDeclaringClass();
        if (owner == AttributeMap.class
            || owner == MobEffect.class
            || owner == HealthBoostMobEffect.class) continue;
        return owner == LivingEntity.class
            && NATIVE.contains(frame.getMethodName());
      }
      return false;
    });
  }

  public static void mutate(AttributeInstance attribute, Runnable work) {
    State state = STATES.get(attribute);
    // Attributes that maximum() never saw have no state, and the edit runs unguarded.
    if (state == null) {
      work.run();
      return;
    }
    // Without the hook the edit is dropped without running.
    if (!GuardAccess.hook(AttributeInstance.class, "guard$attribute")) return;

    synchronized (state) {
      LivingEntity owner = state.owner.get();
      // If the owner has been collected, the attribute counts as unprotected.
      boolean protectedNow = owner != null
          && SharedGuard.protects(owner)
          && SharedGuard.joined(owner)
          && !SharedGuard.loading(owner);
      // An unapproved edit to a protected attribute is discarded without notice.
      if (protectedNow && EDIT.get() != attribute && !legalCaller()) return;

      // A nested edit inside this class's own edit runs directly, with no snapshot bookkeeping.
      if (EDIT.get() == attribute) {
        work.run();
        return;
      }

      AttributeInstance old = EDIT.get();
      EDIT.set(attribute);
      try {
        // Starting from the snapshot discards drift that bypassed this gate, so the edit applies
        // on top of the accepted state.
        if (protectedNow) copy(state.saved, attribute);
        work.run();
        if (state != null) {
          double value = attribute.m_22135_();
          // A finite positive result is accepted. For example, an edit that leaves 0 or NaN is
          // rolled back to the snapshot.
          if (Double.isFinite(value) && value > 0D) {
            state.value = value;
            copy(attribute, state.saved);
          } else {
            copy(state.saved, attribute);
          }
        }
      } finally {
        if (old == null) EDIT.remove();
        else EDIT.set(old);
      }
    }
  }

  private GuardMaximum() {}
}
