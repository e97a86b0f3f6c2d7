/*
 * Stores one wine streak count per player UUID in the overworld's saved data, under a single fixed
 * key. obtainedWine advances a player's count through ThyrsusRules; when the count reaches 20 it
 * removes the player's entry and reports the awakening. load and m_7176_ convert the map to and
 * from a Players list of Player/Wine rows.
 */
package dev.belnerix.thyrsus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-owned Wine progress using only Minecraft SavedData/UUIDs. */
public final class ThyrsusAwakening extends SavedData {
    /**
     * Players with no entry count as 0 through progress.
     */
    private final Map<UUID, Integer> wine = new HashMap<>();

    public static ThyrsusAwakening get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ThyrsusAwakening::load, ThyrsusAwakening::new, "belnerix_thyrsus_awakening");
    }

    public int progress(UUID player) { return wine.getOrDefault(player, 0); }

    public boolean obtainedWine(ServerPlayer player) {
        // The HashMap is changed only on the server thread; a call from any other thread throws.
        if (!player.f_8924_.m_18695_()) throw new IllegalStateException("Wine progress off server thread");
        int next = ThyrsusRules.progress(progress(player.m_20148_()), ThyrsusRules.Gift.WINE);
        // Reaching exactly 20 resets the player by removing the entry, so the next streak starts
        // from 0.
        boolean awakened = next == 20;
        if (awakened) wine.remove(player.m_20148_()); else wine.put(player.m_20148_(), next);
        // Marks the data dirty on both branches so the change is written at the next save.
        m_77762_();
        return awakened;
    }

    public static ThyrsusAwakening load(CompoundTag tag) {
        ThyrsusAwakening data = new ThyrsusAwakening();
        // 10 = compound tag type
        for (Tag entry : tag.m_128437_("Players", 10)) {
            CompoundTag row = (CompoundTag) entry;
            // Stored counts pass through ThyrsusRules.validStreak. Rows with no Player UUID, or
            // with a result of 0 or less, are dropped.
            int count = ThyrsusRules.validStreak(row.m_128451_("Wine"));
            if (row.m_128403_("Player") && count > 0) data.wine.put(row.m_128342_("Player"), count);
        }
        return data;
    }

    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        // Writes one row per stored player.
        wine.forEach((id, count) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Player", id);
            row.m_128405_("Wine", count);
            players.add(row);
        });
        tag.m_128405_("Version", 1);
        tag.m_128365_("Players", players);
        return tag;
    }
}
