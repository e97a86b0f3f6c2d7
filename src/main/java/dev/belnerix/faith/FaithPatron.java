/*
 * Lists the four patrons, each with an id used in translation keys, an RGB color int and three
 * trial ids. The constructor wraps each trial id in a TrialDefinition once, and the switch methods
 * map each patron to its proof and offering reward items.
 */
package dev.belnerix.faith;

import dev.belnerix.ModItems;
import dev.belnerix.faith.trial.TrialDefinition;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.Item;

public enum FaithPatron {
   ACHILLES("achilles", 15252068, "sweep", "low_health", "endurance"),
   ARTEMIS("artemis", 12969695, "longshot", "night_hunt", "fall"),
   ARES("ares", 15052642, "strong_enemy", "army", "war_drums"),
   HEBE("hebe", 12047756, "flowers", "recovery", "resilience");

   public final String id;
   public final int color;
   public final String[] trials;
   private final List<TrialDefinition> definitions;

   private FaithPatron(String id, int color, String... trials) {
      this.id = id;
      this.color = color;
      // Code elsewhere reads this array by index 0 to 2, so each patron needs at least three ids.
      this.trials = trials;
      // Built once per constant, and toList returns a list that cannot be modified.
      this.definitions = Arrays.stream(trials).map((trial) -> new TrialDefinition(this, trial)).toList();
   }

   public List<TrialDefinition> trialDefinitions() {
      return this.definitions;
   }

   public Item proof() {
      return switch (this) {
         case ACHILLES -> ModItems.PROOF_OF_VALOR.get();
         case ARTEMIS -> ModItems.PROOF_OF_SERENITY.get();
         // These two read static fields that stay null until FaithProofRegistry's item
         // registration runs.
         case ARES -> FaithProofRegistry.PROOF_OF_WAR;
         case HEBE -> FaithProofRegistry.PROOF_OF_VITALITY;
      };
   }

   public Item futureOfferingReward() {
      return switch (this) {
         case ACHILLES -> ModItems.ACHILLES_SPEAR_FALSE.get();
         case ARTEMIS -> ModItems.ARTEMIS_BOW_FALSE.get();
         case ARES -> ModItems.ARES_GAUNTLET_FAKE.get();
         case HEBE -> ModItems.HEBE_CHALICE_FAKE.get();
      };
   }
}
