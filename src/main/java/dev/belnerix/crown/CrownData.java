/*
 * Keeps per-player crown progress and the set of already paid death receipts as server saved data.
 * CrownCombat arms counters through wounded, spends them through consume and pays kill rewards
 * through reward; each change marks the data dirty so it is written on the next save. load clamps
 * values read back into the ranges the methods keep.
 */
package dev.belnerix.crown;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CrownData extends SavedData {
    /**
     * Mutable per-player record; load clamps health and luck to 0–100 and counter to 0–4, with
     * counter reset to 0 while ready is set.
     */
    public static final class Progress {
        public double health;
        public int luck;
        public int counter;
        public boolean ready;
        public boolean maxReduction;
    }

    private final Map<UUID, Progress> players = new HashMap<>();
    /**
     * Victim receipt ids that have already paid a reward.
     */
    private final Set<UUID> deaths = new HashSet<>();

    public static CrownData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(CrownData::load, CrownData::new, "belnerix_seeker_crown");
    }

    public Progress player(UUID id) {
        // Creates an empty record on first access, so lookups never return null.
        return players.computeIfAbsent(id, ignored -> new Progress());
    }

    public boolean reward(UUID player, UUID victim, double maximum) {
        Progress p = player(player);
        // No reward once health and luck both reach 100 or when the receipt was already paid; in
        // the capped case the receipt is not recorded.
        if (p.health >= 100 && p.luck >= 100 || !deaths.add(victim)) {
            return false;
        }
        p.health = CrownRules.healthReward(p.health, maximum);
        p.luck = Math.min(100, p.luck + 1);
        m_77762_();
        return true;
    }

    public boolean consume(UUID id) {
        Progress p = player(id);
        if (!p.ready) {
            return false;
        }
        p.ready = false;
        m_77762_();
        return true;
    }

    public void wounded(UUID id) {
        Progress p = player(id);
        // While armed, wounds are not counted.
        if (p.ready) {
            return;
        }
        // Every fifth wound arms the counter.
        if (++p.counter == 5) {
            p.counter = 0;
            p.ready = true;
        }
        m_77762_();
    }

    public static CrownData load(CompoundTag n) {
        CrownData d = new CrownData();
        // Type 10 selects compound entries and type 8 string entries; rows without an Id and
        // unparsable id strings are skipped.
        for (Tag raw : n.m_128437_("Players", 10)) {
            CompoundTag row = (CompoundTag) raw;
            if (!row.m_128403_("Id")) {
                continue;
            }
            Progress p = d.player(row.m_128342_("Id"));
            double health = row.m_128459_("Health");
            p.health = Double.isFinite(health) ? Math.max(0.0, Math.min(100.0, health)) : 0.0;
            p.luck = Math.max(0, Math.min(100, row.m_128451_("Luck")));
            p.maxReduction = row.m_128471_("MaxReduction");
            p.ready = row.m_128471_("Ready");
            // A ready counter is stored as 0, matching how wounded resets it.
            p.counter = p.ready ? 0 : Math.max(0, Math.min(4, row.m_128451_("Counter")));
        }
        for (Tag raw : n.m_128437_("Deaths", 8)) {
            try {
                d.deaths.add(UUID.fromString(raw.m_7916_()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag n) {
        // Version is written, but load does not read it.
        n.m_128405_("Version", 2);
        ListTag rows = new ListTag();
        players.forEach((id, p) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", id);
            row.m_128347_("Health", p.health);
            row.m_128405_("Luck", p.luck);
            row.m_128405_("Counter", p.counter);
            row.m_128379_("Ready", p.ready);
            row.m_128379_("MaxReduction", p.maxReduction);
            rows.add(row);
        });
        n.m_128365_("Players", rows);
        ListTag kills = new ListTag();
        deaths.forEach(id -> kills.add(StringTag.m_129297_(id.toString())));
        n.m_128365_("Deaths", kills);
        return n;
    }
}
