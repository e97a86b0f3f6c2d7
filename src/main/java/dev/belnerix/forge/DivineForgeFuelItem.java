/*
 * Defines a fuel item stacking to 64 whose tooltip adds a styled lore line and a usage line from
 * translation keys, unless the knowledge registry returns a form for the stack.
 */
package dev.belnerix.forge;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class DivineForgeFuelItem extends Item {
    public DivineForgeFuelItem(){
        super(new Properties().m_41487_(64));
    }
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag){
        // A non-null form leaves the tooltip list untouched here.
        if(ArtifactKnowledgeRegistry.form(stack)!=null)return;
        lines.add(Component.m_237115_("tooltip.belnerix.divine_forge_fuel.lore")
            .m_130938_(v->v.m_178520_(0xD8C193).m_131155_(true)));
        lines.add(Component.m_237115_("tooltip.belnerix.divine_forge_fuel.use")
            .m_130938_(v->v.m_178520_(0xADB7C9)));
    }
}
