// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen: a container screen that lists the player's active effects beside the panel.
package net.minecraft.client.gui.screens.inventory;

import java.util.Collection;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.common.MinecraftForge;

public abstract class EffectRenderingInventoryScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    public EffectRenderingInventoryScreen(T menu, Inventory inventory, Component title) { super(menu, inventory, title); }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderEffects(graphics);
    }

    /** renderEffects: one entry per visible effect (name, amplifier), 33 or 32 px apart; Forge's event may move or cancel it */
    private void renderEffects(GuiGraphics graphics) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        Collection<MobEffectInstance> effects = f_96541_.f_91074_.m_21220_();
        if (effects.isEmpty()) return;
        // No minimum width is checked here, while Minecraft draws no effects when fewer than 32
        // pixels are left beside the panel.
        int x = f_97735_ + f_97726_ + 2, space = f_96543_ - x;
        var event = new ScreenEvent.RenderInventoryMobEffects(this, space, space < 120, x);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        x = event.getHorizontalOffset();
        int y = f_97736_, step = effects.size() > 5 ? 132 / (effects.size() - 1) : 33;
        for (MobEffectInstance effect : effects) {
            IClientMobEffectExtensions ext = IClientMobEffectExtensions.of(effect);
            if (!ext.isVisibleInInventory(effect)) continue;
            graphics.m_280509_(x, y, x + (event.isCompact() ? 32 : 120), y + 32, 0xC0000000);
            if (!event.isCompact() && !ext.renderInventoryText(effect, this, graphics, x, y, 0)) {
                // Only the name is drawn, with no effect icon and no level numeral, unlike
                // Minecraft.
                Component name = effect.m_19544_().m_19482_();
                graphics.m_280614_(f_96547_, name, x + 28, y + 6, 0xFFFFFF, true);
                graphics.m_280056_(f_96547_, effect.m_19557_() == -1 ? "**:**" : (effect.m_19557_() / 1200) + ":" + String.format("%02d", effect.m_19557_() / 20 % 60), x + 28, y + 16, 0x7F7F7F, true);
            }
            y += step;
        }
    }
}
