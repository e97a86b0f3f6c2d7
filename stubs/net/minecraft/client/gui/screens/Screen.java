// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a GUI screen with title, size, widgets and render/tick/input hooks.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    /** width, height */
    public int f_96543_, f_96544_;
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener dragging;

    protected Screen(Component title) { this.f_96539_ = title; }

    /** init(Minecraft, width, height): clears widgets and calls init() */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft; f_96547_ = minecraft.f_91062_; f_96543_ = width; f_96544_ = height;
        m_169413_();
        m_7856_();
    }
    /** init */
    protected void m_7856_() {}
    /** tick, removed */
    public void m_86600_() {}
    public void m_7861_() {}
    /** onClose */
    public void m_7379_() { f_96541_.m_91152_(null); }
    /** shouldCloseOnEsc, isPauseScreen (mixin target) */
    public boolean m_6913_() { return true; }
    public boolean m_7043_() { return true; }

    /** children: the widgets that take input, in the order they were added */
    public List<GuiEventListener> children() { return List.copyOf(children); }

    /** addRenderableWidget, clearWidgets */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) { renderables.add(widget); children.add(widget); return widget; }
    protected void m_169413_() { renderables.clear(); children.clear(); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    /** renderBackground */
    public void m_280273_(GuiGraphics graphics) { graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010); }

    @Override public boolean m_6375_(double x, double y, int button) {
        // The child that takes the click is not given focus here, unlike Minecraft.
        for (GuiEventListener c : List.copyOf(children)) if (c.m_6375_(x, y, button)) { if (button == 0) dragging = c; return true; }
        return false;
    }
    @Override public boolean m_6348_(double x, double y, int button) {
        // The release goes to the child that took the left click, where Minecraft sends it to the
        // child under the cursor.
        GuiEventListener d = dragging;
        dragging = null;
        return d != null && d.m_6348_(x, y, button);
    }
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) { return dragging != null && dragging.m_7979_(x, y, button, dx, dy); }
    @Override public boolean m_6050_(double x, double y, double delta) {
        for (GuiEventListener c : children) if (c.m_5953_(x, y) && c.m_6050_(x, y, delta)) return true;
        return false;
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == 256 && m_6913_()) { m_7379_(); return true; }
        // Keys go to each child in turn until one takes them, where Minecraft gives them only to
        // the focused child.
        for (GuiEventListener c : children) if (c.m_7933_(key, scan, modifiers)) return true;
        return false;
    }

    /** hasShiftDown */
    public static boolean m_96638_() { return InputConstants.m_84830_(0L, 340) || InputConstants.m_84830_(0L, 344); }
}
