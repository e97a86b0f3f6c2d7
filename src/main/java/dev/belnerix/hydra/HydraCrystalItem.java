/*
 * Rare item whose tooltip gains two translated lines, a quote and a usage line, each in its own
 * colour, only while ArtifactKnowledgeRegistry.form returns null for the stack.
 */
package dev.belnerix.hydra;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class HydraCrystalItem extends Item {
   public HydraCrystalItem() {
      super(new Properties().m_41497_(Rarity.RARE).m_41486_());
   }

   public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag advanced) {
      // With a non-null form, this method adds no lines at all.
      if (ArtifactKnowledgeRegistry.form(stack) != null) {
         return;
      }

      lines.add(
         Component.m_237115_("tooltip.belnerix.immortal_head_crystal.quote")
            .m_130938_(style -> style.m_178520_(11982550).m_131155_(true))
      );
      lines.add(
         Component.m_237115_("tooltip.belnerix.immortal_head_crystal.use")
            .m_130938_(style -> style.m_178520_(14204034))
      );
   }
}
