/*
 * Removes a player whose death was accepted from every trial system they take part in. This covers
 * divine encounters, active bull trials in every server level, field sites, court stages, the
 * fortress and the rite. Each is cleaned up or reset through that system's own controller.
 */
package dev.belnerix.trials;

import dev.belnerix.bulls.BullTrials;
import dev.belnerix.colchis.FieldController;
import dev.belnerix.colchis.FieldData;
import dev.belnerix.colchis.FieldSite;
import dev.belnerix.colchis.court.CourtStageLifecycle;
import dev.belnerix.fortress.FortressData;
import dev.belnerix.mirror.rite.RiteController;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class TrialLifecycle {
    public static void acceptedDeath(ServerPlayer player) {
        DivineTrialLifecycle.left(player); for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (BullTrials.Trial trial : BullTrials.get(level).all()) if (trial.status == BullTrials.Status.ACTIVE && trial.participants.contains(player.m_20148_())) trial.cleanup(true);
            // Sites that are active or have issued a tooth are reset, with participant_died as the
            // reason.
            for (FieldSite site : FieldData.get(level).sites.values()) if ((site.active() || site.state == FieldSite.State.TOOTH_ISSUED) && site.participants.contains(player.m_20148_())) FieldController.reset(level, site, "participant_died");
        }
        CourtStageLifecycle.resetUnfinished(player); FortressData.eliminate(player); RiteController.leave(player, "death");
    }
    private TrialLifecycle() {}
}
