// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: a loot table: named pools (Forge lets mods add pools on load), rolled into a container.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();
    public void addPool(LootPool pool) {
        if (pool.getName() != null && getPool(pool.getName()) != null) throw new RuntimeException("Attempted to add a duplicate pool to loot table: " + pool.getName());
        pools.add(pool);
    }
    @Nullable public LootPool getPool(String name) {
        for (LootPool p : pools) if (name.equals(p.getName())) return p;
        return null;
    }

    /** fill: rolls every pool and puts each item into a random empty slot of the container (what finds no slot is lost). */
    public void fill(Container container, RandomSource random) {
        List<ItemStack> items = new ArrayList<>();
        for (LootPool pool : pools) pool.addRandomItems(items::add, random);
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) if (container.m_8020_(slot).m_41619_()) empty.add(slot);
        for (ItemStack item : items) {
            if (empty.isEmpty()) return;
            container.m_6836_(empty.remove(random.m_188503_(empty.size())), item);
        }
    }
}
