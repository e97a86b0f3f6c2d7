/*
 * Gates the faith system on the oracle being decoded, and when called after that resets per-patron
 * progress while bumping the stored life epoch.
 */
package dev.belnerix.faith;

import dev.belnerix.oracle.OracleProgression;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class FaithProgression {
   private FaithProgression() {
   }

   public static boolean isUnlocked(Player player) {
      return OracleProgression.isDecoded(player);
   }

   public static void initializeAfterOracle(ServerPlayer player) {
      CompoundTag root = FaithTrialData.root(player);
      int epoch = root.m_128451_("life_epoch") + 1;

      for (FaithPatron patron : FaithPatron.values()) {
         CompoundTag data = FaithTrialData.patron(player, patron);

         // Iterates a copy of the key set because keys are removed during the loop; only keys
         // starting with "trial_" and proof_granted survive.
         for (String key : List.copyOf(data.m_128431_())) {
            if (!key.startsWith("trial_") && !key.equals("proof_granted")) {
               data.m_128473_(key);
            }
         }
      }

      root.m_128473_("heracles_trial_progress");
      root.m_128405_("life_epoch", epoch);
      // Pending patron trial state is discarded after the stored data is reset.
      PatronTrials.discardPending(player);
   }
}
