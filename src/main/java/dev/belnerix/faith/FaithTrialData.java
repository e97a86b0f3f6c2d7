/*
 * Stores faith trial progress in a compound under KEY in the player's persistent data, with a
 * child compound per patron that is created on first access. Trial flags are stored as trial_ plus
 * the trial name and can be packed into, and restored from, an int bitmask.
 */
package dev.belnerix.faith;

import dev.belnerix.faith.trial.TrialDefinition;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class FaithTrialData {
    public static final String KEY = "belnerix:faith_trials";
    private FaithTrialData() {}

    /**
     * When the check on KEY fails, creates a root with version 1 first, so the returned compound
     * always lives in persistent data.
     */
    public static CompoundTag root(Player player) {
        CompoundTag forge = player.getPersistentData();
        if (!forge.m_128425_(KEY, 10)) {
            CompoundTag root = new CompoundTag();
            root.m_128405_("version", 1);
            forge.m_128365_(KEY, root);
        }
        return forge.m_128469_(KEY);
    }

    public static CompoundTag patron(Player player, FaithPatron patron) {
        CompoundTag root = root(player);
        if (!root.m_128425_(patron.id, 10)) root.m_128365_(patron.id, new CompoundTag());
        return root.m_128469_(patron.id);
    }

    public static boolean done(Player player, FaithPatron patron, String trial) {
        return patron(player, patron).m_128471_("trial_" + trial);
    }

    /**
     * Reads each TrialDefinition's isCompleted, not the stored flags, and returns false when the
     * patron has no definitions.
     */
    public static boolean anyDone(Player player, FaithPatron patron) {
        for (TrialDefinition trial : patron.trialDefinitions()) {
            if (trial.isCompleted(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the patron has no definitions.
     */
    public static boolean allDone(Player player, FaithPatron patron) {
        for (TrialDefinition trial : patron.trialDefinitions()) {
            if (!trial.isCompleted(player)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bits follow FaithPatron.values() order, then each patron's trials. If the first patron has
     * three trials, the second patron's first trial is bit 3. Returns 0 while faith is locked.
     */
    public static int completionMask(Player player) {
        if (!FaithProgression.isUnlocked(player)) return 0;
        int mask = 0, bit = 0;
        for (FaithPatron patron : FaithPatron.values()) {
            for (String trial : patron.trials) {
                if (done(player, patron, trial)) mask |= 1 << bit;
                bit++;
            }
        }
        return mask;
    }

    /**
     * Must keep completionMask's order. It writes every flag, clearing those whose bit is 0, and
     * does not check unlocking.
     */
    public static void applyCompletionMask(Player player, int mask) {
        int bit = 0;
        for (FaithPatron patron : FaithPatron.values()) {
            for (String trial : patron.trials) {
                patron(player, patron).m_128379_("trial_" + trial, (mask & (1 << bit++)) != 0);
            }
        }
    }

    /**
     * Clears the Achilles and Hebe per-life keys, increments life_epoch and resets the night run
     * too.
     */
    public static void resetLife(Player player) {
        CompoundTag achilles = patron(player, FaithPatron.ACHILLES);
        achilles.m_128473_("low_health_kills");
        achilles.m_128473_("damage_accumulated");
        achilles.m_128473_("damage_required");
        achilles.m_128473_("endurance_multiplier");
        patron(player, FaithPatron.HEBE).m_128473_("recovery_start");
        root(player).m_128405_("life_epoch", root(player).m_128451_("life_epoch") + 1);
        resetNight(player);
    }

    /**
     * Clears war kill tracking only while the army trial is unfinished.
     */
    public static void resetWarLife(Player player) {
        if (!FaithProgression.isUnlocked(player)) return;
        if (!done(player, FaithPatron.ARES, "army")) {
            CompoundTag war = patron(player, FaithPatron.ARES);
            war.m_128473_("hostile_kills"); war.m_128473_("hostile_types");
            war.m_128405_("war_life_version", 1);
        }
    }

    public static void resetNight(Player player) {
        CompoundTag artemis = patron(player, FaithPatron.ARTEMIS);
        artemis.m_128473_("night_kills"); artemis.m_128473_("night_day");
        artemis.m_128473_("night_dimension"); artemis.m_128473_("night_last_time");
    }
}
