/*
 * Gives a rare item a tooltip of three translated lines, added only when
 * ArtifactKnowledgeRegistry.form returns null for the stack.
 */
package dev.belnerix.heracles;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class HydraVenomBucketItem extends Item {
    public HydraVenomBucketItem(){super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_());}
    /**
     * Keys identity, lore and use become tooltip.belnerix.heracles.bucket.<key>; none is wound or
     * quote, so all three take the default colour 0xBCB7A2 without the quote style.
     */
    @Override public void m_7373_(ItemStack stack,Level level,List<Component> lines,TooltipFlag flag){if(ArtifactKnowledgeRegistry.form(stack)!=null)return;HeraclesText.lines(lines,"bucket",new String[]{"identity","lore","use"});}
}
