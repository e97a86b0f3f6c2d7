// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: stack-list helpers and their NBT "Items" form.
package net.minecraft.world;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Helpers take plain lists, where vanilla's take NonNullList.
 */
public class ContainerHelper {
    /** removeItem(list, slot, amount) */
    public static ItemStack m_18969_(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).m_41619_() && amount > 0 ? items.get(slot).m_41620_(amount) : ItemStack.f_41583_;
    }
    /** takeItem(list, slot) */
    public static ItemStack m_18966_(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.f_41583_) : ItemStack.f_41583_;
    }
    /** saveAllItems(tag, items) */
    public static CompoundTag m_18973_(CompoundTag tag, List<ItemStack> items) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.m_41619_()) { CompoundTag t = new CompoundTag(); t.m_128344_("Slot", (byte) i); s.m_41739_(t); list.add(t); }
        }
        // Vanilla's two-argument saveAllItems always writes Items, even when the list is empty.
        // Here an all-empty list leaves the tag without Items.
        if (!list.isEmpty()) tag.m_128365_("Items", list);
        return tag;
    }
    /** loadAllItems(tag, items) */
    public static void m_18980_(CompoundTag tag, List<ItemStack> items) {
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int slot = t.m_128445_("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.m_41712_(t));
        }
    }
}
