// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: which criteria of an advancement a player has met, and when.
package net.minecraft.advancements;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Map<String, Date> done = new LinkedHashMap<>();

    public AdvancementProgress(Advancement advancement) { this.advancement = advancement; }

    public boolean m_8193_() { return !advancement.criteria().isEmpty() && done.keySet().containsAll(advancement.criteria()); }

    public boolean m_8196_(String criterion) { return grant(criterion, new Date()); }

    /** Marks a criterion met at the given time (as read back from a progress file); false if unknown or already met. */
    public boolean grant(String criterion, Date when) {
        return advancement.criteria().contains(criterion) && done.putIfAbsent(criterion, when) == null;
    }

    /** The met criteria with the time each was met. */
    public Map<String, Date> obtained() { return done; }
}
