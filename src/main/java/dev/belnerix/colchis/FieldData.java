/*
 * Level saved data that keeps every field site by id. It is loaded from, or created under, one
 * fixed data name and written as one list of site compounds.
 */
package dev.belnerix.colchis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved map of field sites by their id. */
public final class FieldData extends SavedData {
    /**
     * Insertion order is kept, so the sites are saved in the order they were added or loaded.
     */
    public final Map<UUID, FieldSite> sites = new LinkedHashMap<>();

    public static FieldData get(ServerLevel level) {
        return level.m_8895_().m_164861_(FieldData::load, FieldData::new,
                "belnerix_dragon_teeth");
    }

    private static FieldData load(CompoundTag tag) {
        FieldData data = new FieldData();
        // 10 is the compound tag type
        for (Tag row : tag.m_128437_("Sites", 10)) {
            FieldSite site = FieldSite.load((CompoundTag) row);
            // If two saved rows share an id, the later row replaces the earlier one.
            data.sites.put(site.id, site);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (FieldSite site : sites.values()) list.add(site.save());
        tag.m_128365_("Sites", list);
        return tag;
    }
}
