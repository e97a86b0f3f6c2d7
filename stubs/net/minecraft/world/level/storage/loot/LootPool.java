// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootPool: one pool of a loot table: rolls, conditions and entries (equally likely).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootPoolEntryContainer> entries;

    private LootPool(String name, NumberProvider rolls, List<LootItemCondition> conditions, List<LootPoolEntryContainer> entries) {
        this.name = name; this.rolls = rolls; this.conditions = conditions; this.entries = entries;
    }
    public String getName() { return name; }

    /** When every condition passes, each roll picks one entry and hands on its item. */
    public void addRandomItems(Consumer<ItemStack> out, RandomSource random) {
        for (LootItemCondition condition : conditions) if (!condition.test(random)) return;
        // Minecraft picks entries by weight and adds luck-scaled bonus rolls; here each entry is
        // equally likely and there are no bonus rolls.
        for (int n = Math.round(rolls.m_142688_(random)); n > 0 && !entries.isEmpty(); n--)
            if (entries.get(random.m_188503_(entries.size())) instanceof LootItem entry) out.accept(new ItemStack(entry.item()));
    }
    public static Builder m_79043_() { return new Builder(); }

    public static class Builder {
        private String name;
        private NumberProvider rolls = ConstantValue.m_165692_(1.0F);
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        public Builder name(String name) { this.name = name; return this; }
        public Builder m_165133_(NumberProvider rolls) { this.rolls = rolls; return this; }
        public Builder m_79080_(LootItemCondition.Builder condition) { conditions.add(condition.m_6409_()); return this; }
        public Builder m_79076_(LootPoolEntryContainer.Builder<?> entry) { entries.add(entry.m_7512_()); return this; }
        public LootPool m_79082_() { return new LootPool(name, rolls, List.copyOf(conditions), List.copyOf(entries)); }
    }
}
