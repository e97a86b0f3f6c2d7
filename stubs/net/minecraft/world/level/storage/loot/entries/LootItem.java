// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootItem: a loot entry yielding one item.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

/**
 * Unlike Minecraft's LootItem, this has no weight, quality or item functions.
 */
public class LootItem extends LootPoolEntryContainer {
    final Item item;
    LootItem(Item item) { this.item = item; }
    public Item item() { return item; }
    public static Builder m_79579_(ItemLike item) { return new Builder(item.m_5456_()); }
    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final Item item;
        Builder(Item item) { this.item = item; }
        @Override public LootPoolEntryContainer m_7512_() { return new LootItem(item); }
    }
}
