/*
 * Event carrying a won fortress site: its level, site id, centre, rank, winning players, and
 * whether the core reward applies.
 */
package dev.belnerix.fortress;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

public final class FortressVictoryEvent extends Event {
	public final ServerLevel level;
	public final UUID site;
	public final BlockPos center;
	public final int rank;
	public final Set<UUID> winners;
	public final boolean coreReward;

	public FortressVictoryEvent(ServerLevel level, UUID site, BlockPos center, int rank, Set<UUID> winners,
		boolean coreReward) {
		this.level = level;
		this.site = site;
		this.center = center;
		this.rank = rank;
		// Set.copyOf keeps an unmodifiable copy that later changes to the caller's set do not
		// affect; null entries throw.
		this.winners = Set.copyOf(winners);
		this.coreReward = coreReward;
	}
}
