/*
 * Statue block item whose tooltip explains the statue's sanctuary and ritual. It adds nothing when
 * ArtifactKnowledgeRegistry.form finds a form for the stack.
 */
package dev.belnerix.statue;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class StatueItem extends BlockItem {
    private final StatueKind kind;

    public StatueItem(StatueBlock block) {
        super(block, new Item.Properties());
        kind = block.kind;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (ArtifactKnowledgeRegistry.form(stack) != null) return;
        // The lectern and offering lines are shown only for kinds with a patron. The offering line
        // names the item from proof().
        if (kind.patron != null) {
            tooltip.add(Component.m_237115_(kind == StatueKind.ARTEMIS ? "tooltip.belnerix.statue.artemis.lectern" : "tooltip.belnerix.statue.lectern").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237110_("tooltip.belnerix.statue.offer", new ItemStack(kind.proof()).m_41786_()).m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_("tooltip.belnerix.statue.sanctuary.range").m_130940_(ChatFormatting.DARK_AQUA));
        // The key's suffix comes from the patron's id.
        tooltip.add(Component.m_237115_("tooltip.belnerix.statue.sanctuary." + kind.patron.id).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.belnerix.statue.sanctuary.tool").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(kind == StatueKind.ARTEMIS ? "tooltip.belnerix.statue.artemis.space" : "tooltip.belnerix.statue.space").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
