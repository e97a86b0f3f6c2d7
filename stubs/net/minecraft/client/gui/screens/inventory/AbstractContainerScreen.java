// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen showing a container menu (panel size/position, background/labels hooks).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.client.ItemDecoratorHandler;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T f_97732_;
    protected final Inventory f_169604_;
    /** imageWidth, imageHeight, leftPos, topPos */
    protected int f_97726_ = 176, f_97727_ = 166;
    protected int f_97735_, f_97736_;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = inventory;
    }

    /** getMenu */
    @Override public T m_6262_() { return f_97732_; }

    /** Forge: getGuiLeft, getGuiTop, getXSize */
    public int getGuiLeft() { return f_97735_; }
    public int getGuiTop() { return f_97736_; }
    public int getXSize() { return f_97726_; }

    @Override protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    /** render: background, widgets, then the slots' items with their Forge decorations and the labels in panel coordinates */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0f);
        for (Slot slot : f_97732_.f_38839_) renderSlot(graphics, slot);
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }
    /** renderSlot (mixin target): the slot's item with its Forge decorations */
    private void renderSlot(GuiGraphics graphics, Slot slot) {
        graphics.m_280480_(slot.m_7993_(), slot.f_40220_, slot.f_40221_);
        ItemDecoratorHandler.of(slot.m_7993_()).render(graphics, f_96547_, slot.m_7993_(), slot.f_40220_, slot.f_40221_);
    }
    /** renderBg */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);
    /** renderLabels */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, 8, 6, 0x404040, false);
    }
    /** renderTooltip: nothing hovered is tracked, so no slot tooltip is shown */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {}

    /** removed: the menu is closed for the player */
    @Override public void m_7861_() { if (f_96541_ != null && f_96541_.f_91074_ != null) f_97732_.m_6877_(f_96541_.f_91074_); }
    @Override public boolean m_7043_() { return false; }
}
