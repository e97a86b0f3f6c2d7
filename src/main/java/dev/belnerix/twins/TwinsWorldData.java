/*
 * Stores twin encounters in a saved-data record kept in a server level's data storage under one
 * fixed name. load rebuilds the map from a list of compound tags and m_7176_ writes it back in map
 * order. resolve links an entity to an encounter, reusing its recorded one, joining a nearby
 * partner's open encounter or creating one. resolve then marks the data changed so it is saved.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class TwinsWorldData extends SavedData {
    /**
     * Insertion order is kept, so saves list encounters in the order they were added.
     */
    public final Map<UUID, TwinsEncounter> encounters = new LinkedHashMap<>();

    public static TwinsWorldData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(TwinsWorldData::load, TwinsWorldData::new, "belnerix_twins");
    }

    public static TwinsWorldData load(CompoundTag tag) {
        TwinsWorldData data = new TwinsWorldData();
        // Type 10 is the NBT compound tag; a later duplicate id replaces an earlier one.
        for (Tag element : tag.m_128437_("encounters", 10)) { TwinsEncounter encounter = new TwinsEncounter((CompoundTag) element); data.encounters.put(encounter.id, encounter); }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        encounters.values().forEach(e -> list.add(e.save()));
        tag.m_128365_("encounters", list);
        return tag;
    }

    // Joins the nearest open encounter whose living twin is nearby, otherwise starts a new one
    public TwinsEncounter resolve(AloEntity entity) {
        // A recorded id with no matching encounter falls through to the search below.
        if (entity.encounterId != null) { TwinsEncounter known = encounters.get(entity.encounterId); if (known != null) return known; }
        // The bound is a squared distance: 1024 means within 32 blocks.
        TwinsEncounter best = null; double distance = 1024;
        for (TwinsEncounter e : encounters.values()) {
            // Considers only DUAL encounters in the same dimension whose slot for this entity's
            // side is still empty.
            if (!e.state.equals("DUAL") || !e.dimension.equals(entity.m_9236_().m_46472_().m_135782_().toString()) || (entity.isAde() ? e.ade : e.alo) != null) continue;
            AloEntity other = e.entity(entity.m_20194_(), !entity.isAde());
            if (other != null && other.m_6084_() && other.m_9236_() == entity.m_9236_()) {
                double squared = entity.m_20280_(other);
                if (squared < distance) { distance = squared; best = e; }
            }
        }
        // Either way, the entity ends up recorded in the returned encounter.
        if (best == null) { best = new TwinsEncounter(entity); encounters.put(best.id, best); } else best.assign(entity);
        m_77762_(); return best;
    }
}
