// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: a chest's rows of slots over the player's inventory and hotbar.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int chestSlots;

    /** Menu slots: the container's first, then the inventory's 27 and the hotbar's 9. */
    public ChestMenu(int id, Inventory inventory, Container container, int rows) {
        super(null, id);
        m_38869_(container, rows * 9);
        this.container = container;
        this.chestSlots = rows * 9;
        for (int i = 0; i < chestSlots; i++) m_38897_(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inventory, i, 8 + (i - 9) % 9 * 18, 32 + rows * 18 + (i - 9) / 9 * 18));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i, 8 + i * 18, 90 + rows * 18));
    }

    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); }

    /** quickMoveStack: from the chest to the inventory (hotbar last), or from the inventory into the chest. */
    @Override public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size() || !f_38839_.get(index).m_6657_()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved = index < chestSlots ? m_38903_(stack, chestSlots, f_38839_.size(), true) : m_38903_(stack, 0, chestSlots, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }
}
