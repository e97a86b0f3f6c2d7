// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: the player's own inventory screen (armour, main, hotbar, offhand; no crafting grid).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /** Menu slot ranges: 0-3 armour (head..feet), 4-30 main, 31-39 hotbar, 40 offhand. */
    private static final int MAIN = 4, HOTBAR = 31, OFFHAND = 40;
    /**
     * The active and owner arguments are ignored here.
     */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        for (int i = 0; i < 4; i++) m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override public boolean m_6875_(Player player) { return true; }

    @Override public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size() || !f_38839_.get(index).m_6657_()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // Unlike Minecraft, shift-clicked armour is never sent to its armour slot; armour, hotbar
        // and offhand slots all empty into main.
        boolean moved = index >= MAIN && index < HOTBAR ? m_38903_(stack, HOTBAR, OFFHAND, false) : m_38903_(stack, MAIN, HOTBAR, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }
}
