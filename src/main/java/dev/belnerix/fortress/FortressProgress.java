/*
 * Keeps, as saved world data, which sites each player has been credited with. The data is a map
 * from player UUID to a set of site UUIDs, and it is written and read as a list of player entries.
 */
package dev.belnerix.fortress;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class FortressProgress extends SavedData {
	private final Map<UUID, Set<UUID>> cleared = new HashMap<>();

	public static FortressProgress get(ServerLevel level) {
		return level.m_7654_().m_129783_().m_8895_()
			.m_164861_(FortressProgress::load, FortressProgress::new, "belnerix_fortress_progress");
	}

	public int count(UUID player) {
		// A player with no entry counts as zero.
		return cleared.getOrDefault(player, Set.of()).size();
	}

	/**
	 * Returns true only the first time a player is credited for a given site. It marks the data
	 * dirty only then, so repeat credits cause no save.
	 */
	public boolean credit(UUID player, UUID site) {
		boolean added = cleared.computeIfAbsent(player, key -> new HashSet<>()).add(site);
		if (added) {
			m_77762_();
		}
		return added;
	}

	public static FortressProgress load(CompoundTag tag) {
		FortressProgress progress = new FortressProgress();
		// 10 = compound tags, 8 = string tags
		for (Tag raw : tag.m_128437_("Players", 10)) {
			CompoundTag entry = (CompoundTag) raw;
			// Entries without a player id are dropped. Site strings that are not valid UUIDs are
			// skipped one by one. A later entry for the same player replaces an earlier one.
			if (!entry.m_128403_("Player")) {
				continue;
			}
			HashSet<UUID> ids = new HashSet<>();
			for (Tag id : entry.m_128437_("Sites", 8)) {
				try {
					ids.add(UUID.fromString(id.m_7916_()));
				} catch (IllegalArgumentException ignored) {
				}
			}
			progress.cleared.put(entry.m_128342_("Player"), ids);
		}
		return progress;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		cleared.forEach((player, sites) -> {
			CompoundTag entry = new CompoundTag();
			entry.m_128362_("Player", player);
			ListTag ids = new ListTag();
			sites.forEach(id -> ids.add(StringTag.m_129297_(id.toString())));
			entry.m_128365_("Sites", ids);
			list.add(entry);
		});
		tag.m_128365_("Players", list);
		return tag;
	}
}
