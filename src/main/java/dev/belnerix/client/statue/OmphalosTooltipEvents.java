/*
 * Restyles Omphalos tooltips on the client: name rewrites the first tooltip line as a SpearLore
 * gradient, and color sets a dark background and a SpearLore-tinted border.
 */
package dev.belnerix.client.statue;

import dev.belnerix.SpearLore;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;
import dev.belnerix.sacred.SacredRegistry;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OmphalosTooltipEvents {
    @SubscribeEvent
    public static void name(ItemTooltipEvent e) {
        // A stack that ArtifactKnowledgeRegistry gives a form is left alone, as are stacks where
        // m_41788_ holds and empty tooltips, where set(0) would throw.
        if (ArtifactKnowledgeRegistry.form(e.getItemStack()) != null) return;
        if (e.getItemStack().m_150930_(SacredRegistry.OMPHALOS)
                && !e.getItemStack().m_41788_() && !e.getToolTip().isEmpty())
            e.getToolTip().set(0, SpearLore.gradient(e.getToolTip().get(0).getString(), true, true));
    }

    @SubscribeEvent
    public static void color(RenderTooltipEvent.Color e) {
        if (!e.getItemStack().m_150930_(SacredRegistry.OMPHALOS)) return;
        e.setBackgroundStart(0xf41a1723);
        e.setBackgroundEnd(0xf40d101a);
        // The border start and end take SpearLore colors at 0 and .42, with alpha 0xd0 and 0xa0
        // ORed into the top byte.
        e.setBorderStart(0xd0000000 | SpearLore.color(0, true));
        e.setBorderEnd(0xa0000000 | SpearLore.color(.42, true));
    }

    private OmphalosTooltipEvents() {}
}
