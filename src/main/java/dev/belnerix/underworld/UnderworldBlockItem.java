/*
 * Block item for underworld blocks that adds one gray tooltip line chosen by the block's class. If
 * ArtifactKnowledgeRegistry.form is non-null for the stack, the method returns before even the
 * superclass lines are added.
 */
package dev.belnerix.underworld;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class UnderworldBlockItem extends BlockItem {
    public UnderworldBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        if (ArtifactKnowledgeRegistry.form(stack) != null)
            return;
        super.m_7373_(stack, level, lines, flag);
        // Checks run in the order column, altar, lamp, inlay, and a block matching none of them
        // gets no extra line. For an altar, the key becomes tooltip.belnerix.underworld.altar.
        String key = m_40614_() instanceof UnderworldColumnBlock ? "column"
                : m_40614_() instanceof UnderworldAltarBlock ? "altar"
                : m_40614_() instanceof UnderworldLampBlock ? "lamp"
                : m_40614_() instanceof UnderworldInlayBlock ? "inlay" : null;
        if (key != null) lines.add(Component.m_237115_(
                "tooltip.belnerix.underworld." + key).m_130940_(ChatFormatting.GRAY));
    }
}
