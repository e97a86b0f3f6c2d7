// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil: the tooltip frame drawn as gradient fills.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphics;

public class TooltipRenderUtil {
    /** Forge's coloured renderTooltipBackground (the mod calls it by this name) */
    public static void renderTooltipBackground(GuiGraphics g, int x, int y, int width, int height, int z, int backgroundTop, int backgroundBottom, int borderTop, int borderBottom) {
        // The z argument is ignored here, while Minecraft draws every fill at that depth.
        int x0 = x - 3, y0 = y - 3, w = width + 6, h = height + 6;
        g.m_280024_(x0, y0 - 1, x0 + w, y0, backgroundTop, backgroundTop);
        g.m_280024_(x0, y0 + h, x0 + w, y0 + h + 1, backgroundBottom, backgroundBottom);
        g.m_280024_(x0, y0, x0 + w, y0 + h, backgroundTop, backgroundBottom);
        g.m_280024_(x0 - 1, y0, x0, y0 + h, backgroundTop, backgroundBottom);
        g.m_280024_(x0 + w, y0, x0 + w + 1, y0 + h, backgroundTop, backgroundBottom);
        g.m_280024_(x0, y0 + 1, x0 + 1, y0 + h - 1, borderTop, borderBottom);
        g.m_280024_(x0 + w - 1, y0 + 1, x0 + w, y0 + h - 1, borderTop, borderBottom);
        g.m_280024_(x0, y0, x0 + w, y0 + 1, borderTop, borderTop);
        g.m_280024_(x0, y0 + h - 1, x0 + w, y0 + h, borderBottom, borderBottom);
    }
}
