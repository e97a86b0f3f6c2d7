// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: player inventory: 36 main stacks, 4 armor, offhand, selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_); // items
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);  // armor
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);  // offhand
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;             // selected
    public final Player f_35978_;    // player
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }

    private boolean hasRemainingSpaceForItem(ItemStack dest, ItemStack stack) {
        return !dest.m_41619_() && ItemStack.m_150942_(dest, stack) && dest.m_41753_() && dest.m_41613_() < dest.m_41741_() && dest.m_41613_() < this.m_6893_();
    }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); ++i) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    public int m_36050_(ItemStack stack) {
        if (hasRemainingSpaceForItem(this.m_8020_(this.f_35977_), stack)) return this.f_35977_;
        if (hasRemainingSpaceForItem(this.m_8020_(40), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); ++i) if (hasRemainingSpaceForItem(f_35974_.get(i), stack)) return i;
        return -1;
    }


    /** Adds the stack into existing stacks, then free slots; the argument keeps what did not fit. */
    public boolean m_36054_(ItemStack stack) { return m_36040_(-1, stack); }

    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41768_()) {
            if (slot == -1) slot = m_36062_();
            if (slot >= 0) {
                f_35974_.set(slot, stack.m_41777_());
                f_35974_.get(slot).m_41754_(5);
                stack.m_41764_(0);
                return true;
            }
            if (f_35978_.m_150110_().f_35937_) {
                stack.m_41764_(0);
                return true;
            }
            return false;
        }
        int before;
        do {
            before = stack.m_41613_();
            if (slot == -1) stack.m_41764_(addResource(stack));
            else stack.m_41764_(addResource(slot, stack));
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        if (stack.m_41613_() == before && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    private int addResource(ItemStack stack) {
        int slot = m_36050_(stack);
        if (slot == -1) slot = m_36062_();
        return slot == -1 ? stack.m_41613_() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.m_41613_();
        ItemStack dest = this.m_8020_(slot);
        if (dest.m_41619_()) {
            dest = stack.m_41777_();
            dest.m_41764_(0);
            this.m_6836_(slot, dest);
        }
        int room = Math.min(dest.m_41741_(), this.m_6893_()) - dest.m_41613_();
        int moved = Math.min(count, room);
        if (moved == 0) return count;
        dest.m_41769_(moved);
        dest.m_41754_(5);
        this.timesChanged++;
        return count - moved;
    }


    public boolean m_36063_(ItemStack stack) {
        for (List<ItemStack> list : compartments)
            for (ItemStack s : list) if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) return true;
        return false;
    }

    public void m_36057_(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); ++i)
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.f_41583_);
                    this.timesChanged++;
                    return;
                }
    }

    public void m_150072_(DamageSource source, float amount, int[] slots) {
        if (amount <= 0.0F) return;
        amount /= 4.0F;
        if (amount < 1.0F) amount = 1.0F;
        for (int slot : slots) {
            ItemStack stack = f_35975_.get(slot);
            if (!stack.m_41619_() && stack.m_41763_()) stack.m_41622_((int) amount, f_35978_, p -> { });
        }
    }

    public void m_36071_() {
        for (List<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); ++i) {
                ItemStack stack = list.get(i);
                if (!stack.m_41619_()) {
                    f_35978_.m_7197_(stack, true, false);
                    list.set(i, ItemStack.f_41583_);
                }
            }
    }

    public int m_36072_() { return timesChanged; }

    /** Ticks every stack in the inventory (ItemStack.inventoryTick). */
    public void m_36068_() {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); ++i)
                if (!list.get(i).m_41619_()) list.get(i).m_41666_(this.f_35978_.m_9236_(), this.f_35978_, i, this.f_35977_ == i);
    }

    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < f_35974_.size(); ++i) saveSlot(list, i, f_35974_.get(i));
        for (int i = 0; i < f_35975_.size(); ++i) saveSlot(list, i + 100, f_35975_.get(i));
        for (int i = 0; i < f_35976_.size(); ++i) saveSlot(list, i + 150, f_35976_.get(i));
        return list;
    }

    private static void saveSlot(ListTag list, int slot, ItemStack stack) {
        if (stack.m_41619_()) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128344_("Slot", (byte) slot);
        stack.m_41739_(tag);
        list.add(tag);
    }

    public void m_36035_(ListTag list) {
        f_35974_.clear();
        f_35975_.clear();
        f_35976_.clear();
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < f_35975_.size() + 100) f_35975_.set(slot - 100, stack);
            else if (slot >= 150 && slot < f_35976_.size() + 150) f_35976_.set(slot - 150, stack);
        }
    }

    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }

    @Override
    public boolean m_7983_() {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.m_41619_()) return false;
        return true;
    }

    private NonNullList<ItemStack> compartmentOf(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    @Override
    public ItemStack m_8020_(int index) {
        int[] slot = {index};
        NonNullList<ItemStack> list = compartmentOf(slot);
        return list == null ? ItemStack.f_41583_ : list.get(slot[0]);
    }

    @Override
    public ItemStack m_7407_(int index, int count) {
        int[] slot = {index};
        NonNullList<ItemStack> list = compartmentOf(slot);
        if (list == null || list.get(slot[0]).m_41619_()) return ItemStack.f_41583_;
        this.timesChanged++;
        return list.get(slot[0]).m_41620_(count);
    }

    @Override
    public ItemStack m_8016_(int index) {
        int[] slot = {index};
        NonNullList<ItemStack> list = compartmentOf(slot);
        if (list == null) return ItemStack.f_41583_;
        ItemStack stack = list.get(slot[0]);
        list.set(slot[0], ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        int[] slot = {index};
        NonNullList<ItemStack> list = compartmentOf(slot);
        if (list != null) {
            list.set(slot[0], stack);
            this.timesChanged++;
        }
    }


    @Override public void m_6596_() { ++this.timesChanged; }
    @Override public boolean m_6542_(Player player) { return !this.f_35978_.m_213877_() && player.m_20280_(this.f_35978_) <= 64.0D; }

    @Override
    public void m_6211_() {
        for (List<ItemStack> list : compartments) list.clear();
    }

    public Component m_7755_() { return Component.m_237115_("container.inventory"); }

}
