/*
 * Reads the player's persistent oracle progress and passes four flags to
 * KnowledgeStagePolicy.completed to get the completed stage.
 */
package dev.belnerix.castalia.knowledge;

import dev.belnerix.oracle.OracleEntries;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** Completed knowledge stage derived from the player's oracle progress. */
public final class KnowledgeStages {
    private KnowledgeStages() {}

    public static int current(Player player) {
        CompoundTag root = player.getPersistentData().m_128469_("belnerix:oracle_progress");
        CompoundTag readings = root.m_128469_("readings");
        // The first flag sits on the progress root; the other three are keyed in readings by each
        // OracleEntries id's string form.
        return KnowledgeStagePolicy.completed(
                root.m_128471_("firstOracleDecoded"),
                readings.m_128471_(OracleEntries.STONE_OATH.toString()),
                readings.m_128471_(OracleEntries.MORTAL_SHADOW.toString()),
                readings.m_128471_(OracleEntries.UNQUENCHED_FLAME.toString()));
    }
}
