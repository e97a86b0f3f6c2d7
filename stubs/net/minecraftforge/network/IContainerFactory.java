// Stand-in for Forge's net.minecraftforge.network.IContainerFactory: builds a menu from the window id, inventory and the opening packet's extra data.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int windowId, Inventory inv, FriendlyByteBuf data);

    @Override default T m_39994_(int windowId, Inventory inv) { return create(windowId, inv, null); }
}
