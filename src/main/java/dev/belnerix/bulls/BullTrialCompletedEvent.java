/*
 * Forge event posted when both bulls of a trial are bound, carrying the level, the trial id, the
 * arena center and the UUID of the player who bound the second bull.
 */
package dev.belnerix.bulls;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

public final class BullTrialCompletedEvent extends Event {
	public final ServerLevel level; public final UUID trialId, finisher; public final BlockPos center;
	public BullTrialCompletedEvent(ServerLevel level, UUID trialId, BlockPos center, UUID finisher) { this.level = level; this.trialId = trialId; this.center = center; this.finisher = finisher; }
}
