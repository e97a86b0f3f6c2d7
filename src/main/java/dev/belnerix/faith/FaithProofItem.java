/*
 * Proof item for one patron that renders a tooltip with a heading, three lore lines, each trial's
 * title, verse and done or pending marker, and a closing quote, unless ArtifactKnowledgeRegistry
 * gives the stack a form. Trial lines built without a player carry the insertion string
 * belnerix:trial_display, so markCompleted can later find them and swap in a player-specific copy.
 * Numbers inside verses are split out and shown in the patron color. appendMythicTrials builds a
 * different, unmarked layout into a caller's list.
 */
package dev.belnerix.faith;

import dev.belnerix.castalia.knowledge.TrialKnowledge;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class FaithProofItem extends Item {
   /**
    * Matches integers or decimals with an optional percent sign, such as 12, 2.5 or 30%.
    */
   private static final Pattern NUMBER = Pattern.compile("\\d+(?:\\.\\d+)?%?");
   public final FaithPatron patron;
   private static final String MARK = "belnerix:trial_display";

   public FaithProofItem(FaithPatron patron) {
      super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
      this.patron = patron;
   }

   /**
    * Trials are built with a null player, so every trial shows as pending until markCompleted
    * rebuilds them.
    */
   public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
      if (ArtifactKnowledgeRegistry.form(stack) == null) {
         String prefix = "tooltip.belnerix.faith." + this.patron.id + ".";
         lines.add(Component.m_237115_(prefix + "patron").m_130938_(style -> style.m_178520_(this.patron.color).m_131155_(true)));
         lines.add(Component.m_237119_());

         for (int i = 1; i <= 3; i++) {
            lines.add(Component.m_237115_(prefix + "lore" + i).m_130938_(style -> style.m_178520_(13224386)));
         }

         lines.addAll(this.trials(null));
         lines.add(Component.m_237119_());
         lines.add(Component.m_237115_(prefix + "quote").m_130938_(style -> style.m_178520_(this.patron.color).m_131155_(true)));
      }
   }

   /**
    * Splits text around each number match. For example, "Deal 30% at 12" becomes grey "Deal ",
    * colored bold "30%", grey " at " and colored bold "12", followed by an empty grey tail.
    */
   private Component trialVerse(String text) {
      MutableComponent result = Component.m_237119_();
      Matcher numbers = NUMBER.matcher(text);
      int start = 0;

      while (numbers.find()) {
         result.m_7220_(Component.m_237113_(text.substring(start, numbers.start())).m_130938_(style -> style.m_178520_(13488602)));
         result.m_7220_(Component.m_237113_(numbers.group()).m_130938_(style -> style.m_178520_(this.patron.color).m_131136_(true)));
         start = numbers.end();
      }

      return result.m_7220_(Component.m_237113_(text.substring(start)).m_130938_(style -> style.m_178520_(13488602)));
   }

   private List<Component> trials(Player player) {
      ArrayList<Component> result = new ArrayList<>();

      for (int i = 0; i < 3; i++) {
         boolean visible = TrialKnowledge.visible(player, this.patron, this.patron.trials[i]);
         // With a null player, done is always false, though TrialKnowledge is still asked for
         // visibility.
         boolean done = player != null && FaithTrialData.done(player, this.patron, this.patron.trials[i]);
         result.add(Component.m_237119_());
         result.add(TrialKnowledge.title(this.patron, i, visible).m_6881_()
            .m_130938_(style -> style.m_178520_(this.patron.color).m_131136_(true).m_178522_(done)));

         // Verse text is split on newlines, and each line is indented by two spaces before number
         // highlighting.
         for (String line : TrialKnowledge.verse(this.patron, i, visible).getString().split("\\n")) {
            result.add(this.trialVerse("  " + line).m_6881_().m_130938_(style -> style.m_178522_(done)));
         }

         result.add(
            Component.m_237115_("knowledge.belnerix." + (done ? "done" : "pending"))
               .m_130938_(style -> style.m_178520_(done ? 11061642 : 9607329))
         );
      }

      // Every component, blank spacer lines included, gets the mark, so markCompleted removes the
      // whole block.
      return result.stream().<Component>map(component -> component.m_6881_().m_130938_(style -> style.m_131138_("belnerix:trial_display"))).toList();
   }

   /**
    * Unlike trials, this adds lore lines, no spacers, no done or pending marker and no mark, so
    * markCompleted never replaces these lines.
    */
   public void appendMythicTrials(Player player, List<Component> lines) {
      for (int i = 0; i < 3; i++) {
         boolean visible = TrialKnowledge.visible(player, this.patron, this.patron.trials[i]);
         boolean done = player != null && FaithTrialData.done(player, this.patron, this.patron.trials[i]);
         lines.add(TrialKnowledge.title(this.patron, i, visible).m_6881_()
            .m_130938_(style -> style.m_178520_(this.patron.color).m_131136_(true).m_178522_(done)));
         lines.add(Component.m_237115_("tooltip.belnerix.faith." + this.patron.id + ".lore" + (i + 1))
            .m_130938_(style -> style.m_178520_(12106950).m_131155_(true).m_131138_("belnerix:tooltip_flavor")));

         for (String line : TrialKnowledge.verse(this.patron, i, visible).getString().split("\\n")) {
            lines.add(this.trialVerse(line).m_6881_().m_130938_(style -> style.m_178522_(done)));
         }
      }
   }

   /**
    * Finds the first marked line, removes every marked line even if they are not contiguous, and
    * inserts a fresh block at that first position; without any marked line the list is left
    * untouched.
    */
   public void markCompleted(Player player, List<Component> lines) {
      int index = -1;

      for (int i = 0; i < lines.size(); i++) {
         if ("belnerix:trial_display".equals(lines.get(i).m_7383_().m_131189_())) {
            index = i;
            break;
         }
      }

      if (index >= 0) {
         lines.removeIf(component -> "belnerix:trial_display".equals(component.m_7383_().m_131189_()));
         lines.addAll(index, this.trials(player));
      }
   }
}
