/*
 * Loads knowledge entries from JSON files under the spring_knowledge data directory on each
 * resource reload, checks every field, and publishes them as one immutable snapshot that the
 * static lookups read. apply builds a sorted list and an id map that also covers aliases, then
 * swaps the volatile catalog in a single assignment. Readers never see a half-built set, and a
 * reload that throws leaves the previous catalog in place. Each Entry decides per player whether
 * it is unlocked, either from a numeric stage or from a named condition checked against persistent
 * data and inventory.
 */
package dev.belnerix.castalia.knowledge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.belnerix.faith.FaithPatron;
import dev.belnerix.relics.ForgedBow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class KnowledgeCatalog extends SimpleJsonResourceReloadListener {

    /**
     * Sorted entries plus a lookup map keyed by both canonical ids and aliases; they are replaced
     * together so the two always agree.
     */
    private record Catalog(List<Entry> entries, Map<String, Entry> byId) {
    }

    /**
     * Empty until the first reload finishes, so lookups before then give an empty list or null.
     */
    private static volatile Catalog catalog = new Catalog(List.of(), Map.of());

    public record Entry(String id, String title, String body, int category, int order, boolean enabled,
                        String condition, int minimumStage, List<String> aliases) {

        /**
         * Copies aliases so the record is unaffected if the caller's list changes later;
         * List.copyOf also rejects null elements.
         */
        public Entry {
            aliases = List.copyOf(aliases);
        }

        /**
         * Writes the display fields, stage and aliases into a tag; enabled and condition are not
         * written.
         */
        public CompoundTag snapshot() {
            CompoundTag n = new CompoundTag();
            n.m_128359_("id", id);
            n.m_128359_("title", title);
            n.m_128359_("body", body);
            n.m_128405_("category", category);
            n.m_128405_("order", order);
            n.m_128405_("minimum_stage", minimumStage);
            ListTag oldIds = new ListTag();
            for (String id : aliases) {
                oldIds.add(StringTag.m_129297_(id));
            }
            n.m_128365_("aliases", oldIds);
            return n;
        }

        public boolean eligible(ServerPlayer p) {
            return eligible(p, KnowledgeStages.current(p));
        }

        /**
         * A non-negative minimumStage decides on its own, so condition is ignored for such
         * entries. Otherwise the condition string is dispatched below, and anything unmatched,
         * such as "disabled", falls through to false.
         */
        public boolean eligible(ServerPlayer p, int completedStage) {
            if (minimumStage >= 0) {
                return KnowledgeStagePolicy.allows(minimumStage, completedStage);
            }
            CompoundTag oracle = p.getPersistentData().m_128469_("belnerix:oracle_progress");
            if (condition.equals("begin")) {
                return true;
            }
            if (condition.equals("faith")) {
                return oracle.m_128471_("firstOracleDecoded");
            }
            // The limit of 2 keeps everything after the first colon: "relic:moon_hunt_string"
            // gives prefix "relic" and name "moon_hunt_string", while "begin" gives one part and
            // an empty name.
            String[] parts = condition.split(":", 2);
            String name = parts.length == 2 ? parts[1] : "";
            if (parts[0].equals("held")) {
                return holds(p, name);
            }
            // Checked in three steps: the main inventory, then the offhand stack, then, for
            // moon_hunt_string only, any forged bow in the main inventory.
            if (parts[0].equals("relic")) {
                if (holds(p, name)) {
                    return true;
                }
                ResourceLocation id = new ResourceLocation("belnerix", name);
                // the offhand slot is not part of the main inventory list
                if (BuiltInRegistries.f_257033_.m_7981_(p.m_21206_().m_41720_()).equals(id)) {
                    return true;
                }
                return name.equals("moon_hunt_string")
                        && p.m_150109_().f_35974_.stream().anyMatch(ForgedBow::isForged);
            }
            // Met either by the awakened flag in the named patron's trial data or by currently
            // carrying the mapped item; names without a mapping fail.
            if (parts[0].equals("awakened")) {
                if (p.getPersistentData().m_128469_("belnerix:faith_trials").m_128469_(name)
                        .m_128471_("legal_awakened_received")) {
                    return true;
                }
                // For example, "awakened:artemis" looks for belnerix:artemis_bow.
                String item = switch (name) {
                    case "achilles" -> "achilles_spear";
                    case "artemis" -> "artemis_bow";
                    case "ares" -> "ares_gauntlet";
                    case "hebe" -> "hebe_chalice";
                    default -> "";
                };
                return !item.isEmpty() && holds(p, item);
            }
            if (parts[0].equals("statue")) {
                return SpringKnowledge.profile(p).m_128469_("discoveries").m_128471_("statue_" + name);
            }
            if (parts[0].equals("artifact")) {
                CompoundTag faith = p.getPersistentData().m_128469_("belnerix:faith_trials").m_128469_(name);
                return faith.m_128471_("legal_replica_received") || faith.m_128471_("legal_awakened_received");
            }
            // Met by the discovery flag of the same name or, failing that, by any patron whose
            // replica flag is set.
            if (condition.equals("coronai") || condition.equals("forge")) {
                if (SpringKnowledge.profile(p).m_128469_("discoveries").m_128471_(condition)) {
                    return true;
                }
                for (FaithPatron patron : FaithPatron.values()) {
                    if (p.getPersistentData().m_128469_("belnerix:faith_trials").m_128469_(patron.id)
                            .m_128471_("legal_replica_received")) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Compares the registry id of each non-empty stack in this list with belnerix:item and returns
     * on the first match; stacks outside the list are not seen.
     */
    private static boolean holds(ServerPlayer p, String item) {
        ResourceLocation id = new ResourceLocation("belnerix", item);
        for (ItemStack stack : p.m_150109_().f_35974_) {
            if (!stack.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gson parses the files found under the spring_knowledge directory of each namespace.
     */
    public KnowledgeCatalog() {
        super(new Gson(), "spring_knowledge");
    }

    public static List<Entry> entries() {
        return catalog.entries();
    }

    /**
     * Resolves both canonical ids and aliases; unknown ids give null.
     */
    public static Entry get(String id) {
        return catalog.byId().get(id);
    }

    /**
     * An alias returns the id of the entry that owns it, and unknown ids come back unchanged.
     */
    public static String canonicalId(String id) {
        Entry entry = get(id);
        return entry == null ? id : entry.id();
    }

    /**
     * Reload hook; hands the parsed files straight to apply.
     */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> input, ResourceManager resources, ProfilerFiller profiler) {
        apply(input, resources, profiler);
    }

    /**
     * Any invalid field throws. That aborts before catalog is assigned, so the old catalog stays
     * in use.
     */
    protected void apply(Map<ResourceLocation, JsonElement> input, ResourceManager resources, ProfilerFiller profiler) {
        List<Entry> next = new ArrayList<>();
        for (var item : input.entrySet()) {
            JsonObject j = item.getValue().getAsJsonObject();
            String id = item.getKey().toString();
            // The key is namespace:path, so a file spring_knowledge/ember.json in namespace
            // belnerix must declare "belnerix:ember".
            if (!j.get("id").getAsString().equals(id)) {
                throw new IllegalArgumentException("Knowledge ID mismatch " + id);
            }
            int category = j.get("category").getAsInt();
            if (category < 1 || category > AfterglowKnowledge.VOLUME) {
                throw new IllegalArgumentException(id);
            }
            String condition = j.get("condition").getAsString();
            // Every condition form that eligible dispatches on; the names after the colon are the
            // only ones its lookups expect.
            Set<String> allowed = Set.of("stage", "begin", "faith", "coronai", "forge", "disabled",
                    "statue:achilles", "statue:artemis", "statue:ares", "statue:hebe",
                    "artifact:achilles", "artifact:artemis", "artifact:ares", "artifact:hebe",
                    "awakened:achilles", "awakened:ares", "awakened:artemis", "awakened:hebe",
                    "held:omphalos", "held:imagination_killer_ex",
                    "relic:moon_chasing_eye", "relic:moon_hunt_string", "relic:blade_rejection_seal");
            if (!allowed.contains(condition)) {
                throw new IllegalArgumentException("Unknown knowledge condition " + condition);
            }
            int minimumStage = -1;
            if (j.has("minimum_stage")) {
                var stage = j.get("minimum_stage");
                // Rejects non-numbers and fractions: 2.0 strips to scale 0 and passes, 2.5 has
                // scale 1 and fails. intValueExact then throws on values outside int range, before
                // the 0 to 4 check runs.
                if (!stage.isJsonPrimitive() || !stage.getAsJsonPrimitive().isNumber()
                        || stage.getAsBigDecimal().stripTrailingZeros().scale() > 0) {
                    throw new IllegalArgumentException("Invalid knowledge stage " + id);
                }
                minimumStage = stage.getAsBigDecimal().intValueExact();
                if (minimumStage < 0 || minimumStage > 4) {
                    throw new IllegalArgumentException("Invalid knowledge stage " + id);
                }
            }
            // A "stage" condition needs a minimum of 1 to 4; when minimum_stage is absent, the -1
            // default fails here.
            if (condition.equals("stage") && minimumStage < 1) {
                throw new IllegalArgumentException("Missing knowledge stage " + id);
            }
            List<String> aliases = new ArrayList<>();
            if (j.has("aliases")) {
                for (JsonElement alias : j.getAsJsonArray("aliases")) {
                    String oldId = alias.getAsString();
                    // Each alias must parse as a resource location, differ from the entry's own
                    // id, and appear only once in its list.
                    if (ResourceLocation.m_135820_(oldId) == null || oldId.equals(id) || aliases.contains(oldId)) {
                        throw new IllegalArgumentException("Invalid knowledge alias " + id + " -> " + oldId);
                    }
                    aliases.add(oldId);
                }
            }
            next.add(new Entry(id, j.get("title").getAsString(), j.get("body").getAsString(),
                    category, j.get("order").getAsInt(), j.get("enabled").getAsBoolean(),
                    condition, minimumStage, aliases));
        }
        // Sorting by order and then id makes the list order independent of the input map's
        // iteration order.
        next.sort(Comparator.comparingInt(Entry::order).thenComparing(Entry::id));
        // Canonical ids go in first so that the alias pass below can see which ids already exist.
        Map<String, Entry> byId = new HashMap<>();
        for (Entry entry : next) {
            byId.put(entry.id(), entry);
        }
        // an alias may only shadow a disabled entry that has no aliases of its own
        Set<String> owners = new HashSet<>();
        for (Entry entry : next) {
            for (String alias : entry.aliases()) {
                Entry old = byId.get(alias);
                // owners.add fails when an earlier entry already claimed this alias. When the
                // alias names an existing entry, the put below redirects that id to this entry,
                // though the shadowed entry still appears in entries().
                if (!owners.add(alias) || old != null && (old.enabled() || !old.aliases().isEmpty())) {
                    throw new IllegalArgumentException("Conflicting knowledge alias " + entry.id() + " -> " + alias);
                }
                byId.put(alias, entry);
            }
        }
        // Immutable copies are published in one volatile write.
        catalog = new Catalog(List.copyOf(next), Map.copyOf(byId));
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent e) {
        e.addListener(new KnowledgeCatalog());
    }
}
