/*
 * Keeps each player's staff cooldown as an absolute deadline on the server's level clock, in saved
 * data so it outlasts restarts. get loads or creates the instance, claim sets a deadline,
 * remaining counts down to it, and load and m_7176_ convert the map to and from a Players list.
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

public final class ThyrsusCooldowns extends SavedData {
    /**
     * An absent entry means no cooldown.
     */
    private final Map<UUID, Long> deadlines = new HashMap<>();

    public static ThyrsusCooldowns get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ThyrsusCooldowns::load, ThyrsusCooldowns::new, "belnerix_thyrsus_cooldowns");
    }

    public long remaining(ServerPlayer player) {
        // Past or missing deadlines give 0; deadline 1600 at tick 1450 gives 150.
        return Math.max(0L, deadlines.getOrDefault(player.m_20148_(), 0L)
                - player.f_8924_.m_129783_().m_46467_());
    }

    public void claim(ServerPlayer player) {
        long now = player.f_8924_.m_129783_().m_46467_();
        deadlines.put(player.m_20148_(), now + 600);
        // Expired entries are pruned only once more than 4096 are stored.
        if (deadlines.size() > 4096) deadlines.entrySet().removeIf(entry -> entry.getValue() <= now);
        m_77762_();
    }

    public static ThyrsusCooldowns load(CompoundTag nbt) {
        ThyrsusCooldowns data = new ThyrsusCooldowns();
        for (Tag t : nbt.m_128437_("Players", 10)) {
            CompoundTag row = (CompoundTag) t;
            // Rows without Player are skipped, and negative deadlines read as 0.
            if (row.m_128403_("Player"))
                data.deadlines.put(row.m_128342_("Player"), Math.max(0L, row.m_128454_("Until")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();
        deadlines.forEach((id, deadline) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Player", id); row.m_128356_("Until", deadline); list.add(row);
        });
        nbt.m_128365_("Players", list);
        return nbt;
    }
}
