/*
 * Tracks a per-player cooldown as an absolute end time, kept as world saved data so that it
 * persists. get returns the stored instance and creates it when absent. claim writes a new end
 * time, marks the data changed and sends an update through MirrorNetwork, and remaining reads the
 * end time back.
 */
package dev.belnerix.mirror;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class MirrorCooldowns extends SavedData {

    private final Map<UUID, Long> until = new HashMap<>();

    public static MirrorCooldowns get(MinecraftServer s) {
        return s.m_129783_().m_8895_().m_164861_(MirrorCooldowns::load, MirrorCooldowns::new,
                "belnerix_mirror_cooldowns");
    }

    public long remaining(ServerPlayer p) {
        long now = p.f_8924_.m_129783_().m_46467_();
        // Example: an end time of 1500 at now 1200 gives 300; at now 1600 the difference is
        // negative and is clamped to 0.
        return Math.max(0, until.getOrDefault(p.m_20148_(), 0L) - now);
    }

    public void claim(ServerPlayer p) {
        claim(p, 0);
    }

    public void claim(ServerPlayer p, int titan) {
        long now = p.f_8924_.m_129783_().m_46467_();
        // Higher titan tiers shorten the cooldown.
        until.put(p.m_20148_(), now + (titan == 2 ? 600 : titan == 1 ? 900 : 1200));
        // Pruning runs only once the map holds more than 4096 entries, and it drops only ended
        // entries; the entry just written ends after now, so it always survives.
        if (until.size() > 4096) until.entrySet().removeIf(e -> e.getValue() <= now);
        m_77762_();
        MirrorNetwork.send(p);
    }

    private static MirrorCooldowns load(CompoundTag nbt) {
        MirrorCooldowns data = new MirrorCooldowns();
        for (Tag raw : nbt.m_128437_("Players", 10)) {
            CompoundTag t = (CompoundTag) raw;
            // Entries without a Player id are skipped, and a negative Until is stored as 0.
            if (t.m_128403_("Player")) data.until.put(t.m_128342_("Player"), Math.max(0, t.m_128454_("Until")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();
        until.forEach((id, time) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Player", id);
            t.m_128356_("Until", time);
            list.add(t);
        });
        nbt.m_128365_("Players", list);
        return nbt;
    }
}
