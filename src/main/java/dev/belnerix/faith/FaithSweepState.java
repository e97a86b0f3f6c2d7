/*
 * Collects the distinct hostile targets one swing damages and decides whether it counts as a
 * sweep: it needs a sword, either the betterCombat flag or a markSweep call, and at least five
 * targets.
 */
package dev.belnerix.faith;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class FaithSweepState {
   private final Set<UUID> targets = new HashSet<>();
   private final boolean sword;
   private final boolean betterCombat;
   private boolean swept;

   public FaithSweepState(boolean sword, boolean betterCombat) {
      this.sword = sword;
      this.betterCombat = betterCombat;
   }

   public void markSweep() {
      this.swept = true;
   }

   public void record(UUID target, double actualDamage, boolean hostile) {
      // Zero, negative, NaN or infinite damage is ignored, and repeated hits on one UUID count
      // once.
      if (this.sword && hostile && Double.isFinite(actualDamage) && actualDamage > 0.0) {
         this.targets.add(target);
      }
   }

   public int count() {
      return this.targets.size();
   }

   public boolean qualifies() {
      // For example, a swept sword swing with four targets fails, and a fifth distinct target
      // makes it pass.
      return this.sword && (this.betterCombat || this.swept) && this.count() >= 5;
   }
}
