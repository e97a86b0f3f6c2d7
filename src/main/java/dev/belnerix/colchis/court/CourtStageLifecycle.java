/*
 * Rolls back unfinished court stages for one player and checks the dragon guardian's party on
 * every server tick, in both cases by walking each CourtData site in each server level.
 * resetUnfinished handles the bull trial, the tooth field and the dragon fight independently, and
 * it acts on each only while that stage's flag is unset and the player took part. guardian adds
 * the dragon's current target to the party and sends the dragon home when any member stops
 * qualifying.
 */
package dev.belnerix.colchis.court;

import dev.belnerix.bulls.BullTrials;
import dev.belnerix.colchis.FieldController;
import dev.belnerix.colchis.FieldSite;
import dev.belnerix.dragon.ColchianDragon;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CourtStageLifecycle {
    public static void resetUnfinished(ServerPlayer fallen) {
        for (ServerLevel level : fallen.f_8924_.m_129785_()) {
            for (CourtData.Site site : CourtData.get(level).sites.values()) {
                // A missing trial id, or one that BullTrials cannot find, leaves trial null, so
                // this step is skipped.
                var trial = site.bullTrial == null ? null : BullTrials.get(level).find(site.bullTrial);
                if (!site.first && trial != null && trial.status == BullTrials.Status.ACTIVE
                        && trial.participants.contains(fallen.m_20148_())) trial.cleanup(true);
                var field = FieldController.at(level, site.at("dragon_tooth_altar"));
                // A field in TOOTH_ISSUED is reset even when active() reports false.
                if (!site.second && field != null
                        && (field.active() || field.state == FieldSite.State.TOOTH_ISSUED)
                        && field.participants.contains(fallen.m_20148_())) {
                    FieldController.reset(level, field, "participant_died");
                }
                // instanceof is false on null, so an unloaded or absent dragon is skipped.
                if (!site.guardianDefeated && site.guardianParty.contains(fallen.m_20148_())
                        && site.dragon != null
                        && level.m_8791_(site.dragon) instanceof ColchianDragon dragon)
                    dragon.resetAtHome();
            }
        }
    }

    @SubscribeEvent
    public static void guardian(TickEvent.ServerTickEvent event) {
        // Tick events arrive in both START and END phases, and acting only on END runs this once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            for (CourtData.Site site : CourtData.get(level).sites.values()) {
                if (site.guardianDefeated || site.dragon == null
                        || !(level.m_8791_(site.dragon) instanceof ColchianDragon dragon)
                        || !dragon.m_6084_()) continue;
                // A target joins only while alive, personal to the site and inside the area. The
                // data is flagged for saving only when add reports a new member, and that member
                // is checked by the loop below in the same tick.
                if (dragon.m_5448_() instanceof ServerPlayer player && player.m_6084_()
                        && CourtController.personal(player, site) && dragon.contains(player.m_20182_())
                        && site.guardianParty.add(player.m_20148_())) {
                    CourtData.get(level).m_77762_();
                }
                // Every party member must stay alive, in survival and inside the dragon's area.
                boolean valid = true;
                // With an empty party, valid stays true, so no reset happens before anyone has
                // joined.
                for (UUID id : site.guardianParty) {
                    ServerPlayer member = event.getServer().m_6846_().m_11259_(id);
                    if (member == null || !member.m_6084_() || member.m_9236_() != level
                            || member.m_7500_() || member.m_5833_()
                            || !dragon.contains(member.m_20182_())) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) dragon.resetAtHome();
            }
        }
    }

    private CourtStageLifecycle() {
    }
}
