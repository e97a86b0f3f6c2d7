/*
 * Restyles client tooltips for stacks that ArtifactKnowledgeRegistry.form returns non-null for.
 * The text listener replaces the first tooltip line with MythicTooltipStyle.name's result, and the
 * colour listener picks the background and border colours from MythicTooltipStyle.palette. Both
 * listeners use lowest priority, so they run after other listeners have edited the same event.
 */
package dev.belnerix.narrative.client;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;
import dev.belnerix.narrative.MythicTooltipStyle;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class MythicTooltipClient {
    private MythicTooltipClient() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void name(ItemTooltipEvent event) {
        // The empty check guards the get(0) and set(0) calls below, which would throw on an empty
        // list.
        if (ArtifactKnowledgeRegistry.form(event.getItemStack()) == null || event.getToolTip().isEmpty()) return;
        event.getToolTip().set(0, MythicTooltipStyle.name(event.getItemStack(), event.getToolTip().get(0)));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void color(RenderTooltipEvent.Color event) {
        if (ArtifactKnowledgeRegistry.form(event.getItemStack()) == null) return;
        var p = MythicTooltipStyle.palette(event.getItemStack());
        // A rank of 3 or more selects the lighter starting background. Lower ranks get the darker
        // one, and both end on the same colour.
        event.setBackgroundStart(p.rank() >= 3 ? 0xF4191723 : 0xF4121820);
        event.setBackgroundEnd(0xF4080D15);
        // The bitwise OR puts an alpha byte on top of the palette colour, so accent is expected to
        // hold only RGB bits. For example, rank 3 with accent 0x33AAFF gives 0xE033AAFF, and rank
        // 2 gives 0xA033AAFF.
        event.setBorderStart((p.rank() >= 3 ? 0xE0000000 : 0xA0000000) | p.accent());
        event.setBorderEnd(0x60000000 | p.muted());
    }
}
