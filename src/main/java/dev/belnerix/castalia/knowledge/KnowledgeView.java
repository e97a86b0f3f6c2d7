/*
 * Holds the last knowledge state received for one owner as static state, which KnowledgeScreen
 * reads. accept replaces the state and rebuilds the set of known ids and aliases. accept and clear
 * both bump revision, which screens compare to decide when to rebuild. Player queries answer only
 * for the stored owner.
 */
package dev.belnerix.castalia.knowledge;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class KnowledgeView {
    private static UUID owner;
    private static CompoundTag state = new CompoundTag();
    private static Set<String> ids = Set.of();
    private static long revision;

    public static void accept(CompoundTag data) {
        // Data without an owner is ignored completely; state and revision stay as they were.
        if (!data.m_128403_("owner")) return;
        owner = data.m_128342_("owner");
        state = data.m_6426_();
        Set<String> next = new HashSet<>();
        for (Tag tag : data.m_128437_("entries", 10)) {
            CompoundTag entry = (CompoundTag) tag;
            next.add(entry.m_128461_("id"));
            // Aliases count as known ids, so knows matches an entry by any of its names.
            for (Tag alias : entry.m_128437_("aliases", 8)) next.add(alias.m_7916_());
        }
        ids = Set.copyOf(next);
        revision++;
    }

    public static boolean knows(UUID player, String id) {
        return player.equals(owner) && ids.contains(id);
    }

    public static CompoundTag snapshot() { return state.m_6426_(); }

    /** Catalog rows without bodies, overlaid by the learned entries. */
    public static List<CompoundTag> catalog() {
        // The linked map keeps catalog order. A learned entry with the same id replaces its row in
        // place, and learned ids missing from the catalog are appended at the end.
        LinkedHashMap<String, CompoundTag> rows = new LinkedHashMap<>();
        for (Tag tag : state.m_128437_("catalog", 10)) {
            CompoundTag copy = ((CompoundTag) tag).m_6426_();
            // Catalog rows lose their body and are marked unlearned, so only learned entries carry
            // readable prose.
            copy.m_128473_("body");
            copy.m_128379_("learned", false);
            rows.put(copy.m_128461_("id"), copy);
        }
        for (Tag tag : state.m_128437_("entries", 10)) {
            CompoundTag copy = ((CompoundTag) tag).m_6426_();
            copy.m_128379_("learned", true);
            rows.put(copy.m_128461_("id"), copy);
        }
        return List.copyOf(rows.values());
    }

    public static boolean allUnlocked(UUID player) {
        return player.equals(owner) && state.m_128471_("admin_all_knowledge");
    }

    public static boolean afterglow() {
        return state.m_128471_("afterglow_open") || state.m_128471_("admin_all_knowledge");
    }

    public static long revision() { return revision; }
    public static int stage() { return state.m_128451_("knowledge_stage"); }

    public static void clear() { owner = null; state = new CompoundTag(); ids = Set.of(); revision++; }

    private KnowledgeView() {}
}
