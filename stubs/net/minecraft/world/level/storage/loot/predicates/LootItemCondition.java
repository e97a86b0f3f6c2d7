// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition: a condition on a loot pool or entry.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.util.RandomSource;

public interface LootItemCondition extends Predicate<RandomSource> {
    @FunctionalInterface
    interface Builder { LootItemCondition m_6409_(); }
}
