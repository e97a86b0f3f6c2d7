/*
 * Gathers harvested item stacks into merged counts, then delivers them to a player, first into the
 * inventory and then as dropped items. add merges each stack into a group whose one-item sample
 * matches under m_150942_. insert moves what fits into the inventory and acts only on its first
 * call. spill drops the rest within a per-call entity budget, and pending reports what remains.
 */
package dev.belnerix.cornucopia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class HarvestCollector {
    /**
     * The sample keeps one item of the first matching stack; every later placement copies it with
     * the count needed.
     */
    private static final class Group { final ItemStack sample; long count; Group(ItemStack stack, long count) { this.sample = stack.m_255036_(1); this.count = count; } }
    private final List<Group> groups = new ArrayList<>(); private boolean inserted;
    /**
     * This is the sum of every amount added, and neither insert nor spill reduces it.
     */
    public long total;
    public void add(ItemStack stack, int rolls) {
        // Widening to long before multiplying avoids int overflow: 64 items times 3 rolls adds
        // 192, and zero or negative rolls add nothing.
        if (stack.m_41619_()) return; long amount = (long) stack.m_41613_() * rolls; if (amount <= 0L) return; total += amount;
        for (Group group : groups) if (ItemStack.m_150942_(group.sample, stack)) { group.count += amount; return; }
        groups.add(new Group(stack, amount));
    }
    public void insert(ServerPlayer player, boolean available) {
        if (inserted) return; inserted = true; if (!available) return;
        NonNullList<ItemStack> slots = player.m_150109_().f_35974_;
        // First tops up matching slots to the lower of the item limit and the inventory limit, so
        // a slot at 60 with limit 64 takes up to 4. Math.max stops a slot already over the limit
        // from taking a negative amount.
        for (Group group : groups) for (int i = 0; i < slots.size() && group.count > 0L; i++) { ItemStack stack = slots.get(i); if (stack.m_41619_() || !ItemStack.m_150942_(stack, group.sample)) continue; int add = (int) Math.min(group.count, Math.max(0, Math.min(stack.m_41741_(), player.m_150109_().m_6893_()) - stack.m_41613_())); stack.m_41769_(add); group.count -= add; }
        // Then fills empty slots; whatever still does not fit stays in the group counts for spill.
        for (Group group : groups) for (int i = 0; i < slots.size() && group.count > 0L; i++) if (slots.get(i).m_41619_()) { int put = (int) Math.min(group.count, Math.min(group.sample.m_41741_(), player.m_150109_().m_6893_())); slots.set(i, group.sample.m_255036_(put)); group.count -= put; }
        // The inventory is marked changed and the menu synced once, after the whole batch.
        player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
    }
    public boolean spill(ServerPlayer player, int itemBudget) {
        // itemBudget caps the entities spawned per call across all groups. If a spawn fails, the
        // method returns true at once and that group's count is left unchanged.
        for (Group group : groups) while (group.count > 0L && itemBudget-- > 0) { int amount = (int) Math.min(group.count, group.sample.m_41741_()); ItemEntity entity = new ItemEntity(player.m_284548_(), player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_(), group.sample.m_255036_(amount)); entity.m_20334_(0D, 0.03D, 0D); entity.m_32060_(); if (!player.m_284548_().m_7967_(entity)) return true; group.count -= amount; }
        return groups.stream().anyMatch(group -> group.count > 0L);
    }
    public long pending() { return groups.stream().mapToLong(group -> group.count).sum(); }
}
