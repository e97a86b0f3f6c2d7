// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: the player's own inventory and effects (the inventory key opens it).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
    private static final ResourceLocation INVENTORY_LOCATION = new ResourceLocation("textures/gui/container/inventory.png");

    public InventoryScreen(Player player) { super(player.f_36095_, player.m_150109_(), Component.m_237115_("container.crafting")); }

    /** renderBg: the inventory panel */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Only the panel texture is drawn here, while Minecraft also draws the player's model
        // inside the panel.
        graphics.m_280163_(INVENTORY_LOCATION, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_, 256, 256);
    }
}
