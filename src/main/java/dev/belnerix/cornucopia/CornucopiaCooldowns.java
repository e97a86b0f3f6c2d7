/*
 * Keeps per-player horn cooldowns as saved data: each UUID maps to two absolute deadlines, index 0
 * for grow and 1 for harvest. claim checks remaining, stores a new deadline from the current time
 * and marks the data changed; load and m_7176_ convert the map to and from a Players list of rows.
 */
package dev.belnerix.cornucopia;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CornucopiaCooldowns extends SavedData {
    public static final int GROW = 600;
    public static final int HARVEST = 200;
    private final Map<UUID, long[]> ready = new HashMap<>();

    public static CornucopiaCooldowns get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                CornucopiaCooldowns::load, CornucopiaCooldowns::new,
                "belnerix_cornucopia_cooldowns");
    }

    /**
     * Deadline minus current time, floored at 0; a player with no entry is treated as having
     * deadline 0.
     */
    public long remaining(MinecraftServer server, UUID id, boolean harvest) {
        return Math.max(0, ready.getOrDefault(id, new long[2])[harvest ? 1 : 0]
                - server.m_129783_().m_46467_());
    }

    public boolean claim(ServerPlayer player, boolean harvest) {
        if (!player.f_8924_.m_18695_()) throw new IllegalStateException("Horn cooldown off main thread");
        if (remaining(player.f_8924_, player.m_20148_(), harvest) > 0) return false;
        long now = player.f_8924_.m_129783_().m_46467_();
        // E.g. a harvest claim at time 1000 stores 1200, so remaining reports 200 until time
        // advances.
        ready.computeIfAbsent(player.m_20148_(), ignored -> new long[2])[harvest ? 1 : 0]
                = now + (harvest ? HARVEST : GROW);
        // Drop expired entries once the map grows large.
        if (ready.size() > 4096) ready.entrySet().removeIf(entry -> Math.max(entry.getValue()[0], entry.getValue()[1]) <= now);
        m_77762_();
        return true;
    }

    public static CornucopiaCooldowns load(CompoundTag tag) {
        var data = new CornucopiaCooldowns();
        for (var element : tag.m_128437_("Players", 10)) {
            var row = (CompoundTag) element;
            if (row.m_128403_("Player")) {
                // Rows without a Player id are skipped, and negative stored deadlines are raised
                // to 0.
                data.ready.put(row.m_128342_("Player"), new long[] {
                        Math.max(0, row.m_128454_("Grow")), Math.max(0, row.m_128454_("Harvest"))});
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        var list = new ListTag();
        ready.forEach((id, ticks) -> {
            var row = new CompoundTag();
            row.m_128362_("Player", id);
            row.m_128356_("Grow", ticks[0]);
            row.m_128356_("Harvest", ticks[1]);
            list.add(row);
        });
        tag.m_128365_("Players", list);
        return tag;
    }
}
