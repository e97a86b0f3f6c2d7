/*
 * Defines an oracle item whose variant is an OracleType fixed at construction. The type picks the
 * tooltip key suffix and both text colours. The displayed name becomes a fixed title whenever
 * GatewayService classifies the stack as a page.
 */
package dev.belnerix.sacred;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;
import dev.belnerix.oracle.OracleReclamation;
import dev.belnerix.sanctuary.gateway.GatewayService;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class OracleItem extends Item {
    public final OracleType type;
    public OracleItem(OracleType type) {
        super(new Properties().m_41487_(1));
        this.type = type;
    }
    /**
     * Any stack that GatewayService.isPage accepts gets the mountain afterglow title key, whatever
     * its type. Every other stack keeps the inherited name.
     */
    @Override public Component m_7626_(ItemStack stack) { return GatewayService.isPage(stack) ? Component.m_237115_("oracle.belnerix.mountain_afterglow.title") : super.m_7626_(stack); }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Stacks that ArtifactKnowledgeRegistry resolves to a form get none of the oracle lines
        // below.
        if (ArtifactKnowledgeRegistry.form(stack) != null) return;
        // Both switch expressions list all three types with no default, so a new OracleType
        // constant will not compile until it is given colours here.
        int main = switch (type) { case FRAGMENT -> 0xC4A46C; case ORACLE -> 0xDEC68C; case NAMELESS -> 0xAABED2; };
        int hint = switch (type) { case FRAGMENT -> 0xA09684; case ORACLE -> 0xB4AA96; case NAMELESS -> 0x91A0B4; };
        lines.add(Component.m_237115_("tooltip.belnerix.oracle." + type.id).m_130938_(style -> style.m_131148_(TextColor.m_131266_(main))));
        lines.add(Component.m_237119_());
        lines.add(Component.m_237115_("tooltip.belnerix.oracle.pedestal").m_130938_(style -> style.m_131148_(TextColor.m_131266_(hint)).m_131155_(true)));
        // Only FRAGMENT stacks can get a reclaim line, and only when OracleReclamation.hint
        // returns a non-null page, which becomes the key suffix.
        if (type == OracleType.FRAGMENT) { var page = OracleReclamation.hint(stack); if (page != null) lines.add(Component.m_237115_("tooltip.belnerix.oracle.reclaim." + page).m_130938_(style -> style.m_131148_(TextColor.m_131266_(hint)).m_131155_(true))); }
    }
}
