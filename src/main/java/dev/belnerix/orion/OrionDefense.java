/*
 * Screens damage to the Orion boss through begin, settle and end, which wrap one hurt call as a
 * Hit pushed onto a per-boss stack. begin refuses hits blocked by SharedGuard, non-positive
 * amounts, two excluded damage types, and hits during phase or finale protection. It also enforces
 * a 20-tick window after any accepted loss, and confiscates about 60% of non-projectile,
 * non-absolute hits. settle turns the reduced amount into the health loss once per Hit, capped and
 * floored by the policy. end records threat, starts the window after a loss, then pops the scope.
 * Hits whose policy bypasses defense skip the window, the roll and the caps.
 */
package dev.belnerix.orion;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.kyknoscombat.ArtifactSources;
import dev.belnerix.kyknoscombat.DivineConfig;
import dev.belnerix.kyknoscombat.api.DamagePolicy;
import dev.belnerix.mirror.MirrorDamage;
import dev.belnerix.protection.SharedGuard;

import java.util.ArrayDeque;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

/** Per-boss stack of damage scopes; nested hits must end in reverse order. */
public final class OrionDefense {
  private final OrionEntity boss;
  private final ArrayDeque<Hit> stack = new ArrayDeque<>();
  /**
   * Game tick before which non-bypass hits are refused. end sets it, and resetAttempt clears it.
   */
  private long until;
  public long rolls, confiscated, accepted;
  public String last = "none";

  public OrionDefense(OrionEntity boss) {
    this.boss = boss;
  }

  public long remaining() {
    return Math.max(0L, until - boss.m_9236_().m_46467_());
  }

  public void resetAttempt() {
    until = 0L;
  }

  public boolean active() {
    return !stack.isEmpty();
  }

  public Hit current() {
    return stack.peek();
  }

  public boolean bypass() {
    return active() && current().policy.bypassDefense();
  }

  public Hit begin(DamageSource source, float raw) {
    if (SharedGuard.blockDamage(boss, source, raw) || raw <= 0.0F
        || source.m_276093_(DamageTypes.f_268671_)
        || source.m_276093_(DamageTypes.f_268724_)
        || boss.combat.phaseProtected() || boss.finale.protectedNow()) return null;
    Hit hit = new Hit(boss, source);
    // The window is shared across all sources: any accepted loss blocks every non-bypass hit for
    // 20 ticks.
    if (!hit.policy.bypassDefense() && boss.m_9236_().m_46467_() < until) {
      last = "independent_iframe"; return null;
    }
    boolean projectile = source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile;
    if (!hit.policy.bypassDefense() && !projectile
        && !MirrorDamage.absolute(source)) {
      rolls++;
      // A random float below 0.6 confiscates, so about 60% of eligible melee-type hits are dropped
      // here.
      if (boss.m_217043_().m_188501_() < 0.6F) {
        confiscated++; last = "confiscated"; return null;
      }
    }
    // Only hits that pass are pushed. A non-null result must later be passed to end.
    stack.push(hit);
    return hit;
  }

  public float settle(float reduced) {
    Hit hit = current();
    // A second settle on the same Hit yields 0, so one hit cannot be settled twice.
    if (hit == null || hit.committed) return 0.0F;
    hit.committed = true;
    if (DivineConfig.abnormal(reduced, boss.m_21233_()) || reduced <= 0.0F) return 0.0F;
    // The window is checked again, since a nested hit's end may have started it after this hit
    // began.
    if (!hit.policy.bypassDefense() && boss.m_9236_().m_46467_() < until) return 0.0F;
    float settled = hit.policy.bypassDefense() ? reduced : BossDamagePolicy.cap(hit.source, reduced, boss.m_21233_());
    if (settled > 0.0F && !DivineConfig.abnormal(hit.policy.minimumHealthDamage(), boss.m_21233_())) {
      // For non-bypass hits the policy minimum acts as a floor and the hard limit as a ceiling.
      // Settled 3 with minimum 5 and hard limit 8 gives 5.
      settled = hit.policy.bypassDefense() ? settled : Math.min(
          BossDamagePolicy.hardLimit(hit.source, boss.m_21233_()),
          Math.max(settled, hit.policy.minimumHealthDamage()));
    }
    last = "afterReductions=" + reduced + " settled=" + settled;
    return settled;
  }

  public void end(Hit hit) {
    // Only a Hit whose loss was set positive adds threat, counts as accepted and, for non-bypass
    // hits, opens the 20-tick window.
    if (hit.loss > 0.0F) {
      if (hit.source.m_7639_() instanceof LivingEntity living)
        BossCore.of(boss).threat(living, hit.loss, "damage");
      accepted++;
      if (!hit.policy.bypassDefense())
        until = boss.m_9236_().m_46467_() + 20L;
    }
    // Scopes must end innermost first. An out-of-order end throws before popping and leaves the
    // stack unchanged.
    if (stack.peek() != hit) throw new IllegalStateException("Unbalanced Orion damage scope");
    stack.pop();
  }

  public static final class Hit {
    public final DamageSource source;
    public final DamagePolicy policy;
    public boolean committed;
    public float loss;

    Hit(OrionEntity boss, DamageSource source) {
      this.source = source;
      this.policy = ArtifactSources.policy(source, boss);
    }
  }
}
