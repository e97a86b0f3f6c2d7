// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: a container holding its stacks in a list.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> f_19147_;

    public SimpleContainer(int size) { this.size = size; this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_); }
    public SimpleContainer(ItemStack... items) { this.size = items.length; this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_); for (int i = 0; i < items.length; i++) f_19147_.set(i, items[i]); }

    public int m_6643_() { return size; }
    public boolean m_7983_() { for (ItemStack s : f_19147_) if (!s.m_41619_()) return false; return true; }
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < size ? f_19147_.get(slot) : ItemStack.f_41583_; }
    public ItemStack m_7407_(int slot, int amount) { ItemStack r = ContainerHelper.m_18969_(f_19147_, slot, amount); if (!r.m_41619_()) m_6596_(); return r; }
    public ItemStack m_8016_(int slot) { ItemStack s = f_19147_.get(slot); if (s.m_41619_()) return ItemStack.f_41583_; f_19147_.set(slot, ItemStack.f_41583_); return s; }
    public void m_6836_(int slot, ItemStack stack) { f_19147_.set(slot, stack); if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_()); m_6596_(); }
    /**
     * Does nothing in this stub, whereas vanilla's setChanged also notifies the container
     * listeners added with addListener.
     */
    public void m_6596_() {}
    public boolean m_6542_(Player player) { return true; }
    public void m_6211_() { f_19147_.clear(); m_6596_(); }
}
