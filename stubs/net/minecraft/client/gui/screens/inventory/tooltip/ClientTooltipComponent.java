// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent: one block of a tooltip as the client lays it out.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public interface ClientTooltipComponent {
    /** getHeight, getWidth */
    int m_142103_();
    int m_142069_(Font font);
    /** renderText */
    default void m_142440_(Font font, int x, int y, org.joml.Matrix4f pose, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers) {}
    /** renderImage */
    default void m_183452_(Font font, int x, int y, GuiGraphics graphics) {}
}
