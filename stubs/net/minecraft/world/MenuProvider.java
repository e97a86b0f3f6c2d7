// Stand-in for Minecraft's net.minecraft.world.MenuProvider: something that opens a named container menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    /** createMenu (vanilla MenuConstructor) */ AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player);
    /** getDisplayName */ Component m_5446_();
}
