/*
 * Forge event handlers that pass combat and effect events through the mod's damage rules. Attack
 * events are cancelled when a protected entity meets a source whose multiplier is zero. Hurt
 * events first scale imagination-cut damage by a critical multiplier, then apply defensive
 * multipliers at lowest priority. Damage events raise verified damage to a minimum floor and run
 * the spear, cap, bow and health-floor steps in a fixed order; finalizeManaged repeats that chain
 * for callers outside the event. Tick hooks clear damage scopes after each server tick and refresh
 * effect boosting and health for each player.
 */
package dev.belnerix.combat;

import dev.belnerix.ares.AresDamageHooks;
import dev.belnerix.artifact.Artifacts;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.combat.ex.ExSettlement;
import dev.belnerix.core.ModIds;
import dev.belnerix.hermes.ImperviousHermes;
import dev.belnerix.mirror.rite.RiteRules;

import java.util.ArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CombatEvents {

  /**
   * Damage-type key that gates onOffensiveDamage: only sources of this type receive the offensive
   * critical.
   */
  public static final ResourceKey<DamageType> IMAGINATION_CUT = ResourceKey.m_135785_(Registries.f_268580_, ModIds.id("imagination_cut"));

  private CombatEvents() {}

  @SubscribeEvent
  public static void clearDamageScopes(TickEvent.ServerTickEvent event) {
    // AresDamageHooks scopes are cleared in the END phase, after the tick's combat has run, so
    // they are reset once per server tick.
    if (event.phase == TickEvent.Phase.END) {
      AresDamageHooks.clearScopes();
    }
  }

  public static boolean isHolding(LivingEntity entity) {
    // Only players count; any other living entity is never treated as holding, whatever it
    // carries.
    return entity instanceof Player player && Artifacts.EX.isActive(player);
  }

  public static float criticalMultiplier(float roll) {
    // Rolls below 0.6 double the damage and all others leave it unchanged; e.g. 0.59 gives 2.0 and
    // 0.6 gives 1.0.
    return roll < 0.6f ? 2.0f : 1.0f;
  }

  public static float damageMultiplier(DamageSource source) {
    return ExProtectionRules.multiplier(source);
  }

  /**
   * Runs at lowest priority, after other handlers. A zero multiplier means shared protection
   * nullifies the source entirely, so the attack is cancelled before any hurt event.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onAttack(LivingAttackEvent event) {
    if (!event.getEntity().m_9236_().f_46443_ && ExProtectionRules.hasSharedProtection(event.getEntity()) && damageMultiplier(event.getSource()) == 0.0f) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void onOffensiveDamage(LivingHurtEvent event) {
    // Only positive damage of the imagination-cut type with a player as m_7639_ qualifies; every
    // other hit keeps its amount.
    if (event.getAmount() <= 0.0f || event.getEntity().m_9236_().f_46443_ || !event.getSource().m_276093_(IMAGINATION_CUT) || !(event.getSource().m_7639_() instanceof Player attacker)) {
      return;
    }
    float swingMultiplier = SwordWaveCombat.currentCriticalMultiplier(attacker);
    // The multiplier is picked in order: an EX settlement critical when one applies, else the
    // sword wave source's own multiplier, else the current swing's multiplier if positive, else a
    // RiteRules roll with chance 0.6 and multiplier 2.0 on the attacker's random float.
    float multiplier = ExSettlement.hasCritical(event.getEntity(), event.getSource())
        ? ExSettlement.critical(event.getEntity(), event.getSource(), 1.0f)
        : event.getSource() instanceof SwordWaveDamageSource wave
        ? wave.criticalMultiplier()
        : swingMultiplier > 0.0f
        ? swingMultiplier
        : RiteRules.critical(
                                         attacker,
                                         "ex",
                                         0.6f,
                                         2.0f,
                                         attacker.m_217043_().m_188501_());
    event.setAmount(event.getAmount() * multiplier);
    // Imagination sources record the multiplier actually applied as their fixed critical.
    if (event.getSource() instanceof ImaginationDamageSource source) {
      source.markFixedCritical(multiplier);
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onDefensiveDamage(LivingHurtEvent event) {
    // When Hermes handling claims the event, the EX defensive multiplier is skipped for this hit.
    if (ImperviousHermes.beforeDefense(event)) {
      return;
    }
    if (!event.getEntity().m_9236_().f_46443_ && ExProtectionRules.protectsNormalDamage(event.getEntity())) {
      event.setAmount(event.getAmount() * ExProtectionRules.incomingMultiplier(event.getEntity(), event.getSource()));
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onFinalDamage(LivingDamageEvent event) {
    LivingEntity target = event.getEntity();
    if (target.m_9236_().f_46443_) {
      return;
    }
    // When the settlement defers its finalizers, the amount is left exactly as the event carries
    // it.
    if (TrueDamageSettlement.deferFinalizers(target, event.getSource())) {
      return;
    }
    float amount = event.getAmount();
    if (BossDamagePolicy.verifiedEx(event.getSource()) && event.getSource().m_7639_() instanceof Player attacker) {
      // The floor comes from the target's and attacker's m_21233_ values plus any Brazen bonus. It
      // is registered with ExSettlement when that manages the hit, otherwise with AresDamageHooks.
      float minimum = BrazenTransactions.withBonusFloor(
          target,
          event.getSource(),
          MinimumDamageWeapons.exFloor(target.m_21233_(), attacker.m_21233_()));
      if (ExSettlement.managed(target, event.getSource())) {
        ExSettlement.floor(target, event.getSource(), minimum);
      } else {
        AresDamageHooks.minimumDamage(target, event.getSource(), minimum);
      }
      // A smaller amount is raised to the floor, e.g. 3 against a floor of 10 becomes 10; a larger
      // amount is kept.
      amount = Math.max(amount, minimum);
      if (amount > 0.0f) {
        // Strip beneficial effects from the target once verified damage lands
        for (MobEffectInstance effect : new ArrayList<>(target.m_21220_())) {
          if (effect.m_19544_().m_19486_()) {
            target.m_21195_(effect.m_19544_());
          }
        }
      }
    }
    // Order matters here: spear finalization, then the cap, then bow finalization. The
    // health-floor limit comes last so no later step can change it.
    amount = SpearCombatEvents.finalizeDamage(target, event.getSource(), amount);
    amount = ExProtectionRules.cap(target, event.getSource(), amount);
    amount = BowCombatEvents.finalizeDamage(target, event.getSource(), amount);
    event.setAmount(ExProtectionRules.limitToHealthFloor(target, amount));
  }

  /**
   * Same chain as the end of onFinalDamage; both must keep the same step order.
   */
  public static float finalizeManaged(LivingEntity target, DamageSource source, float amount) {
    amount = SpearCombatEvents.finalizeDamage(target, source, amount);
    amount = ExProtectionRules.cap(target, source, amount);
    amount = BowCombatEvents.finalizeDamage(target, source, amount);
    return ExProtectionRules.limitToHealthFloor(target, amount);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onEffectApplicable(MobEffectEvent.Applicable event) {
    // Bosses refuse one specific effect and protected entities refuse negative ones; DENY stops
    // the effect from being applied.
    if (!event.getEntity().m_9236_().f_46443_ && EffectBoosting.denies(event.getEntity(), event.getEffectInstance().m_19544_())) {
      event.setResult(Event.Result.DENY);
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onEffectAdded(MobEffectEvent.Added event) {
    if (!event.getEntity().m_9236_().f_46443_ && event.getEntity() instanceof Player player) {
      // Both the replaced and the incoming instance go to EffectBoosting so their boosted flags
      // agree.
      EffectBoosting.prepareAdded(player, event.getOldEffectInstance(), event.getEffectInstance());
    }
  }

  @SubscribeEvent
  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    if (event.player.m_9236_().f_46443_) {
      return;
    }
    // START refreshes boosting and, for protected players, calls m_20095_. END runs artifact
    // recovery and clamps m_21223_ down to m_21233_.
    if (event.phase == TickEvent.Phase.START) {
      EffectBoosting.refresh(event.player);
      if (ExProtectionRules.hasSharedProtection(event.player)) {
        event.player.m_20095_();
      }
    } else {
      ArtifactRecovery.tick(event.player);
      if (event.player.m_21223_() > event.player.m_21233_()) {
        event.player.m_21153_(event.player.m_21233_());
      }
    }
  }
}
