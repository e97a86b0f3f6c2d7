/*
 * Carries the level, encounter id, centre position and participant ids as public final fields for
 * listeners on the Forge event bus.
 */
package dev.belnerix.talos;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

public final class TalosEncounterCompletedEvent extends Event {
    public final ServerLevel level;
    public final UUID encounterId;
    public final BlockPos center;
    public final Set<UUID> participants;

    public TalosEncounterCompletedEvent(ServerLevel level, UUID encounterId, BlockPos center, Set<UUID> participants) {
        this.level = level;
        this.encounterId = encounterId;
        this.center = center;
        // Set.copyOf gives an unmodifiable copy and rejects null elements, so later changes to the
        // caller's set are not seen.
        this.participants = Set.copyOf(participants);
    }
}
