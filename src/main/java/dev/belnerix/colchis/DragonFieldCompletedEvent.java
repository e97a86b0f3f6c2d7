/*
 * A Forge event describing a completed dragon field: its level, its site and attempt ids, the
 * participant ids and the altar position. The participants are copied into an unmodifiable set, so
 * later changes to the caller's set do not reach listeners.
 */
package dev.belnerix.colchis;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.Event;

public final class DragonFieldCompletedEvent extends Event {
    public final ServerLevel level;
    public final UUID site;
    public final UUID attempt;
    public final Set<UUID> participants;
    public final BlockPos altar;

    public DragonFieldCompletedEvent(ServerLevel level, UUID site, UUID attempt,
            Set<UUID> participants, BlockPos altar) {
        this.level = level;
        this.site = site;
        this.attempt = attempt;
        this.participants = Set.copyOf(participants);
        this.altar = altar;
    }
}
