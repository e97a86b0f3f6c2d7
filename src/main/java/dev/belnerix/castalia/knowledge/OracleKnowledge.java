/*
 * Links seven lessons to the oracle entries that unlock them and grants a lesson on the server
 * once the player has read that oracle and reached the lesson's stage. required is the lookup that
 * voyage, ready, describe and reconcile all start from; unknown lessons map to null and are never
 * granted or described. describe adds unlock details to catalog rows for the client. reconcile
 * writes newly ready lessons into the player's SpringKnowledge state and then marks the ledger.
 */
package dev.belnerix.castalia.knowledge;

import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleProgression;
import dev.belnerix.sanctuary.gateway.GatewayService;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Maps lesson ids to the oracle entries that unlock them. */
public final class OracleKnowledge {
    public static final List<String> LESSONS = List.of(
            "belnerix:mountain_afterglow",
            "belnerix:cornucopia",
            "belnerix:shattered_mirror",
            "belnerix:rite_of_shattering",
            "belnerix:colchis_trials",
            "belnerix:golden_fleece",
            "belnerix:pegasus_bridle");

    private OracleKnowledge() {}

    public static ResourceLocation required(String lesson) {
        return switch (lesson) {
            // The afterglow lesson is tied to GatewayService.PAGE rather than to an OracleEntries
            // id.
            case "belnerix:mountain_afterglow" -> GatewayService.PAGE;
            case "belnerix:cornucopia" -> OracleEntries.HORN_OF_ABUNDANCE;
            case "belnerix:shattered_mirror",
                 "belnerix:rite_of_shattering" -> OracleEntries.SHATTERED_SELF;
            case "belnerix:colchis_trials",
                 "belnerix:golden_fleece" -> OracleEntries.UNFINISHED_VOYAGE;
            case "belnerix:pegasus_bridle" -> OracleEntries.UNBOUND_WINGS;
            default -> null;
        };
    }

    public static boolean voyage(String lesson) {
        return OracleEntries.UNFINISHED_VOYAGE.equals(required(lesson));
    }

    public static boolean ready(ServerPlayer player, String lesson) {
        ResourceLocation id = required(lesson);
        KnowledgeCatalog.Entry entry = KnowledgeCatalog.get(lesson);
        // Needs a mapped oracle, a catalog entry, that oracle read, and the completed stage
        // reaching the entry's minimum; negative minimum stages never pass.
        return id != null && entry != null && OracleProgression.hasRead(player, id)
                && KnowledgeStagePolicy.allows(entry.minimumStage(),
                        KnowledgeStages.current(player));
    }

    /** Adds the unlocking oracle and its hint to a catalog row. */
    public static void describe(String lesson, CompoundTag row) {
        ResourceLocation id = required(lesson);
        if (id == null) return;
        row.m_128359_("unlock_oracle", id.toString());
        row.m_128359_("oracle_title", OracleEntries.get(id).title());
        // Each hinted lesson matches exactly one of the three checks, so no row's hint is
        // overwritten; voyage covers colchis_trials and golden_fleece.
        if (lesson.equals("belnerix:pegasus_bridle")) {
            row.m_128359_("oracle_hint", "knowledge.belnerix.catalog.wings_required");
        }
        if (lesson.equals("belnerix:mountain_afterglow")) {
            row.m_128359_("oracle_hint", "knowledge.belnerix.afterglow.required");
        }
        if (voyage(lesson)) row.m_128359_("oracle_hint",
                "knowledge.belnerix.catalog.voyage_required");
    }

    /** Idempotent: grants every ready, enabled lesson the player does not yet know. */
    public static void reconcile(ServerPlayer player) {
        boolean changed = false;
        for (String id : LESSONS) {
            KnowledgeCatalog.Entry entry = KnowledgeCatalog.get(id);
            // The knows check stops duplicates, so repeated calls add nothing once a lesson is
            // granted.
            if (entry != null && entry.enabled() && ready(player, id) && !SpringKnowledge.knows(player, id)) {
                CompoundTag state = SpringKnowledge.writable(player);
                ListTag known = state.m_128437_("known", 8);
                known.add(StringTag.m_129297_(id));
                // The list is stored under known again so the appended id ends up in state.
                state.m_128365_("known", known);
                changed = true;
            }
        }
        // The ledger is marked once, after all lessons are checked, and only when at least one was
        // added.
        if (changed) SpringKnowledge.ledger(player).m_77762_();
    }
}
