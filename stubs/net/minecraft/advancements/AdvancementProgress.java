// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: which criteria of an advancement a player has met.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) { this.advancement = advancement; }

    public boolean m_8193_() { return !advancement.criteria().isEmpty() && done.containsAll(advancement.criteria()); }

    public boolean m_8196_(String criterion) {
        return advancement.criteria().contains(criterion) && done.add(criterion);
    }
}
