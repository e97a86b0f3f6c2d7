/*
 * Finds the carried core item with the highest CoreData level for a server player, scanning slots
 * 0 to 35 and slot 40, and caches the pick per player in a weak map. A cached pick is reused while
 * the inventory revision, the stack object in its slot and its level all still match; changed and
 * forget drop it.
 */
package dev.belnerix.brazen;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Revision-cached server-side selector of the highest-level carried core. */
public final class CoreInventory {
    private record Entry(int revision, int slot, ItemStack stack, int level) {}
    private static final Map<ServerPlayer, Entry> CACHE = new WeakHashMap<>();

    private static ItemStack at(ServerPlayer player, int slot) {
        return slot == 40 ? player.m_21206_() : slot >= 0 && slot < 36 ? player.m_150109_().m_8020_(slot) : ItemStack.f_41583_;
    }

    public static ItemStack active(ServerPlayer player) {
        return player.m_7500_() ? ItemStack.f_41583_ : carried(player);
    }

    public static ItemStack carried(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) return ItemStack.f_41583_; Inventory inv = player.m_150109_();
        int revision = inv.m_36072_(); Entry cached = CACHE.get(player);
        // Level is checked as well as identity because a core's level can change in place. An
        // empty result is cached too: best stays -1, at returns the empty constant, and the
        // identity test still holds.
        if (cached != null && cached.revision == revision && at(player, cached.slot) == cached.stack && CoreData.level(cached.stack) == cached.level) return cached.stack;
        int best = -1, level = 0; ItemStack selected = ItemStack.f_41583_;
        for (int i = 0; i < 37; i++) { int slot = i == 36 ? 40 : i; ItemStack candidate = at(player, slot);
            // Strictly greater keeps the earliest slot on ties and never selects a level-0 core.
            if (candidate.m_150930_(BrazenModule.CORE.get()) && CoreData.level(candidate) > level) { best = slot; level = CoreData.level(candidate); selected = candidate; }}
        CACHE.put(player, new Entry(revision, best, selected, level)); return selected;
    }

    /** Drops the cached selection, refreshes the fortification and syncs the open menus. */
    public static void changed(ServerPlayer player) {
        CACHE.remove(player); player.m_150109_().m_6596_(); CoreFortification.refresh(player);
        player.f_36095_.m_38946_(); if (player.f_36096_ != player.f_36095_) player.f_36096_.m_38946_();
    }
    public static void forget(ServerPlayer player) { CACHE.remove(player); }
    private CoreInventory() {}
}
