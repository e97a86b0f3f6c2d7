/*
 * Keeps per-player victory counts keyed by a string type, plus encounter tags keyed by string, as
 * server-wide saved data. `get` fetches or creates the single instance using `load` and the
 * constructor, and `award` updates counts through `victories`. `load` and the save override turn
 * both maps into lists of compound tags and back.
 */
package dev.belnerix.forge.growth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ForgeChallengeData extends SavedData {
    public final Map<UUID, CompoundTag> players = new HashMap<>();
    public final Map<String, CompoundTag> encounters = new HashMap<>();

    public static ForgeChallengeData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ForgeChallengeData::load, ForgeChallengeData::new, "belnerix_divine_challenges");
    }

    public int victories(UUID player, String type) {
        // A player with no entry reads from an empty tag, and any negative stored count is clamped
        // to zero.
        return Math.max(0, players.getOrDefault(player, new CompoundTag()).m_128451_(type));
    }

    public void award(UUID player, String type) {
        CompoundTag victories = players.computeIfAbsent(player, ignored -> new CompoundTag());
        // The sum is taken as a long so a count already at `Integer.MAX_VALUE` stays there instead
        // of wrapping negative.
        victories.m_128405_(type, (int) Math.min(Integer.MAX_VALUE, victories(player, type) + 1L));
        m_77762_();
    }

    public static ForgeChallengeData load(CompoundTag tag) {
        ForgeChallengeData data = new ForgeChallengeData();
        for (Tag value : tag.m_128437_("Players", 10)) {
            CompoundTag player = (CompoundTag) value;
            // Entries without a Player id are skipped.
            if (player.m_128403_("Player")) {
                data.players.put(player.m_128342_("Player"), player.m_128469_("Counts").m_6426_());
            }
        }
        for (Tag value : tag.m_128437_("Encounters", 10)) {
            CompoundTag encounter = (CompoundTag) value;
            String key = encounter.m_128461_("Key");
            // The key is read from inside each encounter tag, so one saved without a non-blank Key
            // is dropped on reload.
            if (!key.isBlank()) data.encounters.put(key, encounter.m_6426_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        this.players.forEach((player, counts) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", player);
            entry.m_128365_("Counts", counts.m_6426_());
            players.add(entry);
        });
        ListTag encounters = new ListTag();
        // Map keys are not written, and each encounter tag must carry its own Key.
        this.encounters.forEach((key, encounter) -> encounters.add(encounter.m_6426_()));
        tag.m_128405_("Version", 1);
        tag.m_128365_("Players", players);
        tag.m_128365_("Encounters", encounters);
        return tag;
    }
}
