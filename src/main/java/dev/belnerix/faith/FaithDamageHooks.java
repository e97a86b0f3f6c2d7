/*
 * Tracks each player hit through a begin, applied and end sequence, and when the hit finishes
 * reports its totals to several trial and progress handlers. Per-thread stacks of Hit and Fall
 * records let nested damage or fall handling be matched by player and source identity, with the
 * top entry always the innermost call. begin pushes a Hit only for unlocked players, applied adds
 * the drop measured against a Slice taken beforehand, and end pops the matching Hit and reports
 * it. Totem use, cancellation and accepted death set flags on pending hits, while beginFall and
 * endFall bracket a fall so that a Hit created inside it records that distance.
 */
package dev.belnerix.faith;

import dev.belnerix.hebe.HebeHiddenTrial;
import dev.belnerix.oracle.FourGodOracleProgress;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class FaithDamageHooks {
   /**
    * A stack per thread lets damage that triggers further damage nest, and each method that
    * empties it calls remove to drop the thread's deque.
    */
   private static final ThreadLocal<Deque<Hit>> HITS = ThreadLocal.withInitial(ArrayDeque::new);
   private static final ThreadLocal<Deque<Fall>> FALLS = ThreadLocal.withInitial(ArrayDeque::new);

   private FaithDamageHooks() {
   }

   /**
    * Non-player or locked entities push nothing, so their later applied and end calls find no
    * matching top entry and report nothing.
    */
   public static void begin(LivingEntity entity, DamageSource source) {
      if (entity instanceof ServerPlayer player && FaithProgression.isUnlocked(player)) {
         HITS.get().push(new Hit(player, source));
      }
   }

   /**
    * Taken before the damage is subtracted and handed to applied afterwards, so the difference is
    * what this hit removed.
    */
   public static Slice before(LivingEntity entity) {
      return new Slice(entity.m_21223_(), entity.m_6103_());
   }

   public static void applied(ServerPlayer player, DamageSource source, Slice before) {
      Hit hit = HITS.get().peek();
      // Only the innermost hit counts, matched by the same player and source objects, and once a
      // hit is cancelled it gains nothing more.
      if (hit != null && hit.player == player && hit.source == source && !hit.cancelled) {
         // Each loss is clamped at zero, so a reading that rose between snapshots adds nothing.
         // For example, health 20 to 14 and absorption 4 to 0 gives actual +10 and healthLost +6.
         double health = Math.max(0.0F, before.health - player.m_21223_());
         double absorption = Math.max(0.0F, before.absorption - player.m_6103_());
         hit.actual += health + absorption;
         hit.healthLost += health;
         // Needs a real health loss that left health at or below zero, so absorption-only hits
         // never count as lethal, and |= keeps the flag set across repeated applied calls.
         hit.lethal |= health > 0.0 && player.m_21223_() <= 0.0F;
      }
   }

   public static void end(LivingEntity entity, DamageSource source) {
      if (entity instanceof ServerPlayer player) {
         Deque<Hit> hits = HITS.get();
         Hit hit = hits.peek();
         // If the top entry does not match, nothing is popped and nothing is reported.
         if (hit != null && hit.player == player && hit.source == source) {
            hits.pop();
            if (hits.isEmpty()) {
               HITS.remove();
            }

            // The Hit is popped before reporting, so damage caused inside these handlers is
            // tracked as its own entry rather than nested under this one.
            FaithTrials.receivedDamage(player, hit.actual, hit.maxHealth, source.m_269533_(DamageTypeTags.f_268549_),
               hit.fallDistance, hit.lethal, hit.totem);
            if (!hit.totem) {
               HebeHiddenTrial.damage(player, hit.actual, hit.maxHealth, hit.deathAccepted);
            }

            // Cancelled hits report zero here and to the oracle, while PatronTrials still receives
            // healthLost, which also includes any loss applied before the cancellation.
            FaithTrials.hostileWound(player, source, hit.cancelled ? 0.0 : hit.healthLost, hit.deathAccepted);
            PatronTrials.wounded(player, source, hit.healthLost, hit.maxHealth,
               hit.totem || hit.deathAccepted || hit.lethal);
            FourGodOracleProgress.wounded(player, source, hit.cancelled ? 0.0 : hit.healthLost, hit.maxHealth,
               hit.deathAccepted);
         }
      }
   }

   /**
    * Flags every pending hit of this player on the thread, not only the top one, so outer hits
    * also report deathAccepted when they end.
    */
   public static void acceptedDeath(ServerPlayer player) {
      FourGodOracleProgress.died(player);
      FaithTrials.clearCombat(player);
      FaithTrialData.resetWarLife(player);
      Deque<Hit> hits = HITS.get();

      for (Hit hit : hits) {
         if (hit.player == player) {
            hit.deathAccepted = true;
         }
      }

      if (hits.isEmpty()) {
         HITS.remove();
      }
   }

   /**
    * The totem flag goes only on the innermost hit, but the life resets run even when no hit is
    * pending.
    */
   public static void usedTotem(LivingEntity entity) {
      if (entity instanceof ServerPlayer player && FaithProgression.isUnlocked(player)) {
         Hit hit = HITS.get().peek();
         if (hit != null && hit.player == player) {
            hit.totem = true;
         }

         FaithTrialData.resetLife(player);
         HebeHiddenTrial.died(player);
      }
   }

   public static void cancelledDamage(ServerPlayer player, DamageSource source) {
      Hit hit = HITS.get().peek();
      if (hit != null && hit.player == player && hit.source == source) {
         hit.cancelled = true;
      }
   }

   public static void beginFall(LivingEntity entity, float distance) {
      if (entity instanceof ServerPlayer player && FaithProgression.isUnlocked(player)) {
         FALLS.get().push(new Fall(player, distance));
      }
   }

   public static void endFall(LivingEntity entity) {
      if (entity instanceof ServerPlayer player) {
         Deque<Fall> falls = FALLS.get();
         if (!falls.isEmpty() && falls.peek().player == player) {
            falls.pop();
         }

         if (falls.isEmpty()) {
            FALLS.remove();
         }
      }
   }

   /**
    * With no matching open fall bracket, the value falls back to the player's own f_19789_ field.
    */
   private static float falling(ServerPlayer player) {
      Fall fall = FALLS.get().peek();
      return fall != null && fall.player == player ? fall.distance : player.f_19789_;
   }

   private record Fall(ServerPlayer player, float distance) {
   }

   /**
    * Accumulates one damage call; maxHealth and fallDistance are fixed when begin creates it.
    */
   public static final class Hit {
      final ServerPlayer player;
      final DamageSource source;
      final float maxHealth;
      final float fallDistance;
      double actual;
      double healthLost;
      boolean lethal;
      boolean totem;
      boolean cancelled;
      boolean deathAccepted;

      Hit(ServerPlayer player, DamageSource source) {
         this.player = player;
         this.source = source;
         this.maxHealth = player.m_21233_();
         this.fallDistance = FaithDamageHooks.falling(player);
      }
   }

   public record Slice(float health, float absorption) {
   }
}
