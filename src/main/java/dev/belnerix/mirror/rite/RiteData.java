/*
 * Server-wide saved state for the rite: sites by id, free-form player tags by player UUID, and
 * city records by city id string. get fetches or creates the instance in the overworld's data
 * storage. Callers change the maps directly and mark the data dirty, as the city drain does.
 */
package dev.belnerix.mirror.rite;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * One instance per server, stored as "belnerix_shattered_rite". Linked maps keep insertion
 * order in the saved lists.
 */
public final class RiteData extends SavedData {
    public final Map<UUID, RiteSite> sites = new LinkedHashMap<>();
    public final Map<UUID, CompoundTag> players = new LinkedHashMap<>();
    public final Map<String, CompoundTag> cities = new LinkedHashMap<>();

    public static RiteData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(RiteData::load, RiteData::new, "belnerix_shattered_rite");
    }

    public CompoundTag player(UUID player) {
        // The first call creates and stores an empty tag, so changes to the returned tag stay in
        // the map.
        return this.players.computeIfAbsent(player, id -> new CompoundTag());
    }

    public static RiteData load(CompoundTag root) {
        RiteData data = new RiteData();

        // Type 10 picks compound entries; a later entry with the same key replaces an earlier one.
        for (Tag tag : root.m_128437_("Sites", 10)) {
            RiteSite site = RiteSite.load((CompoundTag) tag);
            data.sites.put(site.id, site);
        }

        for (Tag tag : root.m_128437_("Players", 10)) {
            CompoundTag player = (CompoundTag) tag;
            // The stored copy keeps its Owner key, and save overwrites it with the map key.
            data.players.put(player.m_128342_("Owner"), player.m_6426_());
        }

        for (Tag tag : root.m_128437_("Cities", 10)) {
            CompoundTag city = (CompoundTag) tag;
            data.cities.put(city.m_128461_("City"), city.m_6426_());
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag sites = new ListTag();
        this.sites.values().forEach(site -> sites.add(site.save()));
        root.m_128365_("Sites", sites);

        ListTag players = new ListTag();
        this.players.forEach((id, tag) -> {
            // Owner is added to a copy, so the live tag in the map is not changed.
            CompoundTag copy = tag.m_6426_();
            copy.m_128362_("Owner", id);
            players.add(copy);
        });
        root.m_128365_("Players", players);

        ListTag cities = new ListTag();
        this.cities.values().forEach(tag -> cities.add(tag.m_6426_()));
        root.m_128365_("Cities", cities);
        // Schema is written, but load does not read it.
        root.m_128405_("Schema", 1);
        return root;
    }
}
