/*
 * A rare item whose tooltip adds a lore line only when the artifact knowledge registry has no form
 * for the stack.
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

public final class StymphalianFeatherItem extends Item {
    public StymphalianFeatherItem() {
        super(new Properties().m_41497_(Rarity.RARE).m_41486_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Returning here leaves the tooltip to whatever the registry form supplies.
        if (ArtifactKnowledgeRegistry.form(stack) != null) return;
        lines.add(Component.m_237115_("tooltip.belnerix.stymphalian_feather.lore"));
    }
}
