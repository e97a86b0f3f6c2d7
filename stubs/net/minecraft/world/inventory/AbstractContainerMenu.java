// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: a menu's slots, data values and stack moving.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;
    public final int f_38840_;

    protected AbstractContainerMenu(MenuType<?> type, int id) {
        this.menuType = type;
        this.f_38840_ = id;
    }

    protected static void m_38869_(Container container, int size) {
        if (container.m_6643_() < size) {
            throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + size);
        }
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); }

    protected void m_38884_(ContainerData data) { dataSlots.add(data); }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    public boolean m_6366_(Player player, int id) { return false; }

    /** The stack held on the cursor. */
    public ItemStack m_142621_() { return carried; }

    /**
     * A left click on a slot (quickMove: a shift-click, moved until nothing more moves): picks up the slot's stack, puts
     * the carried stack down, merges or swaps them; a click outside the menu (-999) drops the carried stack.
     */
    public void clicked(int index, boolean quickMove, Player player) {
        if (index == -999) {
            if (!carried.m_41619_()) player.m_36176_(carried, true);
            carried = ItemStack.f_41583_;
            return;
        }
        if (index < 0 || index >= f_38839_.size()) return;
        Slot slot = f_38839_.get(index);
        if (quickMove) {
            for (ItemStack moved = m_7648_(player, index); !moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved); )
                moved = m_7648_(player, index);
            return;
        }
        ItemStack there = slot.m_7993_();
        if (there.m_41619_()) {
            if (!carried.m_41619_() && slot.m_5857_(carried)) slot.m_5852_(carried.m_41620_(Math.min(carried.m_41613_(), slot.m_5866_(carried))));
        } else if (carried.m_41619_()) {
            carried = there.m_41620_(there.m_41613_());
            slot.m_5852_(there.m_41619_() ? ItemStack.f_41583_ : there);
            slot.m_142406_(player, carried);
        } else if (slot.m_5857_(carried)) {
            if (ItemStack.m_150942_(there, carried)) {
                int n = Math.min(carried.m_41613_(), slot.m_5866_(carried) - there.m_41613_());
                if (n > 0) { there.m_41769_(n); carried.m_41774_(n); slot.m_6654_(); }
            } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                slot.m_5852_(carried);
                carried = there;
            }
        } else if (ItemStack.m_150942_(there, carried) && there.m_41613_() + carried.m_41613_() <= carried.m_41741_()) {
            carried.m_41769_(there.m_41613_());
            ItemStack taken = there.m_41620_(there.m_41613_());
            slot.m_5852_(ItemStack.f_41583_);
            slot.m_142406_(player, taken);
        }
        if (carried.m_41619_()) carried = ItemStack.f_41583_;
    }

    /** Would sync changed slots and data to the viewing client; the in-process client reads the menu directly. */
    public void m_38946_() {}

    /** The menu is closed by the player: what it carried goes back to the inventory (dropped when full). */
    public void m_6877_(Player player) {
        if (!carried.m_41619_() && !player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
        carried = ItemStack.f_41583_;
    }

    public boolean m_5622_(Slot slot) { return true; }

    /** Moves as much of stack as fits into slots [start, end), merging first, then filling empties. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack there = slot.m_7993_();
                if (!there.m_41619_() && ItemStack.m_150942_(stack, there)) {
                    int max = slot.m_5866_(there);
                    int total = there.m_41613_() + stack.m_41613_();
                    if (total <= max) {
                        stack.m_41764_(0);
                        there.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (there.m_41613_() < max) {
                        stack.m_41774_(max - there.m_41613_());
                        there.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = f_38839_.get(i);
            if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                int n = Math.min(stack.m_41613_(), slot.m_5866_(stack));
                slot.m_5852_(stack.m_41620_(n));
                moved = true;
            }
        }
        return moved;
    }
}
