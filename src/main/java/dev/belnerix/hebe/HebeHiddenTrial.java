/*
 * Tracks Hebe's hidden "resilience" faith trial. Each qualifying hit adds damage divided by the
 * maximum passed with that hit to a stored sum, and the trial completes once the sum exceeds 12. A
 * death before completion resets the sum to zero. migrate completes the trial for players whose
 * data already carries the completed or granted flag, and damage calls it first.
 */
package dev.belnerix.hebe;

import dev.belnerix.faith.FaithPatron;
import dev.belnerix.faith.FaithProgression;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.faith.FaithTrials;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class HebeHiddenTrial {
    public static final String PROGRESS = "heracles_trial_progress";
    public static final String COMPLETED = "hebe_fake_hidden_trial_completed";
    public static final String GRANTED = "hebe_fake_granted";

    public static void migrate(ServerPlayer player) {
        if (!FaithProgression.isUnlocked(player)) return;
        CompoundTag data = FaithTrialData.root(player);
        if (data.m_128471_(COMPLETED) || data.m_128471_(GRANTED)) {
            FaithTrials.complete(player, FaithPatron.HEBE, "resilience");
        }
    }

    public static void damage(ServerPlayer player, double actualDamage, float maximumAtHit,
                              boolean deathAccepted) {
        if (!FaithProgression.isUnlocked(player)) return;
        migrate(player);
        if (FaithTrialData.done(player, FaithPatron.HEBE, "resilience")) return;
        // Accepted deaths, ineligible or removed players, and non-finite or non-positive inputs
        // are all ignored. This keeps NaN or infinity out of the stored sum and avoids dividing by
        // zero.
        if (deathAccepted || !FaithTrials.eligible(player) || player.m_213877_()
            || !Double.isFinite(actualDamage) || actualDamage <= 0
            || !Float.isFinite(maximumAtHit) || maximumAtHit <= 0) {
            return;
        }

        CompoundTag data = FaithTrialData.root(player);
        // Example: 5 damage against a maximum of 20 adds 0.25. Forty-eight such hits reach exactly
        // 12.0, which does not pass the strict test, so the 49th hit completes the trial.
        double progress = data.m_128459_(PROGRESS) + actualDamage / maximumAtHit;
        data.m_128347_(PROGRESS, progress);
        if (progress > 12.0D) {
            // The stored flag lets migrate recognise the completion later.
            data.m_128379_(COMPLETED, true);
            FaithTrials.complete(player, FaithPatron.HEBE, "resilience");
        }
    }

    public static void died(Player player) {
        if (FaithProgression.isUnlocked(player) && !FaithTrialData.done(player, FaithPatron.HEBE, "resilience")) {
            // Progress is cleared only while the trial is unfinished, so a finished trial keeps
            // its record.
            FaithTrialData.root(player).m_128347_(PROGRESS, 0);
        }
    }

    private HebeHiddenTrial() {}
}
