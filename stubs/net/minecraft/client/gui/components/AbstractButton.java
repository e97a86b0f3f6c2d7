// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton: a widget that is pressed by a click.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    /** onPress */
    public abstract void m_5691_();
    @Override public void m_5716_(double mx, double my) { m_5691_(); }

    /** renderWidget: frame and centred label */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // A flat fill, lighter when hovered, stands in for the button texture that Minecraft
        // draws.
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), f_93622_ ? 0xFF7F7F7F : 0xFF3F3F3F);
        graphics.m_280653_(mc.f_91062_, m_6035_(), m_252754_() + m_5711_() / 2, m_252907_() + (m_93694_() - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}
