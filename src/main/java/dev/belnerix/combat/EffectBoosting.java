/*
 * Decides which mob effects an entity refuses, and sets a boosted flag on beneficial effects of
 * players holding the EX artifact. CombatEvents calls denies when an effect would apply,
 * prepareAdded when one is added, and refresh at the start of each player tick. refresh removes
 * denied effects and re-flags the rest. setExisting pushes each flag change through the entity's
 * effect-update hook. Instances with a Hebe fixed level are never boosted.
 */
package dev.belnerix.combat;

import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.combat.mixin.LivingEntityEffectAccessor;
import dev.belnerix.hebe.HebeEffectState;
import dev.belnerix.kyknoscombat.CombatMod;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class EffectBoosting {

  private EffectBoosting() {}

  public static boolean isVanillaNegative(MobEffect effect) {
    // Only effects registered under the minecraft namespace qualify: those in the harmful category
    // plus two specific effects.
    return "minecraft".equals(BuiltInRegistries.f_256974_.m_7981_(effect).m_135827_())
        && (effect.m_19483_() == MobEffectCategory.HARMFUL
            || effect == MobEffects.f_19594_
            || effect == MobEffects.f_19619_);
  }

  public static boolean isNegative(MobEffect effect) {
    return ArtifactEffectPolicy.negative(effect) || effect == CombatMod.CALL_OF_TIDE.get();
  }

  public static boolean denies(LivingEntity target, MobEffect effect) {
    // Bosses refuse one specific vanilla effect whether or not they are protected; entities with
    // shared protection refuse every effect isNegative reports.
    return BossRegistry.isBoss(target) && effect == MobEffects.f_19619_
        || ExProtectionRules.hasSharedProtection(target) && isNegative(effect);
  }

  public static void refresh(Player player) {
    boolean holding = CombatEvents.isHolding(player);
    // A copy is iterated because removing a negative effect can change the live collection.
    for (MobEffectInstance instance : new ArrayList<>(player.m_21220_())) {
      if (denies(player, instance.m_19544_())) {
        ExAfflictions.removeNegative(player, instance.m_19544_());
      } else {
        // Effects that are not denied are boosted only while the player holds EX and the effect is
        // beneficial; otherwise the flag is cleared.
        setExisting(player, instance, holding && instance.m_19544_().m_19486_());
      }
    }
  }

  public static void prepareAdded(Player player, MobEffectInstance oldEffect,
      MobEffectInstance incoming) {
    // An incoming instance with a fixed level is never boosted, and a replaced instance receives
    // the same flag.
    boolean boost = CombatEvents.isHolding(player) && incoming.m_19544_().m_19486_()
        && !((HebeEffectState) incoming).hebe$fixedLevel();
    if (oldEffect != null) {
      setExisting(player, oldEffect, boost);
    }
    ((BoostedEffect) incoming).imaginationkiller$setBoosted(boost);
  }

  private static void setExisting(Player player, MobEffectInstance instance, boolean boost) {
    if (((HebeEffectState) instance).hebe$fixedLevel()) {
      boost = false;
    }
    int oldAmplifier = instance.m_19564_();
    float absorption = player.m_6103_();
    // The setter returns whether the flag changed, and only then is the update hook fired, so
    // unchanged instances trigger no update.
    if (((BoostedEffect) instance).imaginationkiller$setBoosted(boost)) {
      ((LivingEntityEffectAccessor) player).imaginationkiller$onEffectUpdated(instance, true, null);
      if (instance.m_19544_() == MobEffects.f_19617_) {
        // Rescale the part of absorption granted by the effect to its new amplifier
        float oldCapacity = 4.0f * (oldAmplifier + 1);
        float newCapacity = 4.0f * (instance.m_19564_() + 1);
        // Absorption up to the old capacity counts as the effect's share and is scaled; the rest
        // is kept. E.g. amplifier 0 to 1 with 6 absorption: capacity goes from 4 to 8, the share
        // of 4 becomes 8, and the extra 2 is kept, giving 10.
        float effectAbsorption = Math.min(absorption, oldCapacity);
        float unrelatedAbsorption = Math.max(0.0f, absorption - oldCapacity);
        player.m_7911_(
            unrelatedAbsorption + effectAbsorption * newCapacity / oldCapacity);
      }
    }
  }
}
