/*
 * Checks that the mountain afterglow lesson is known to AfterglowKnowledge but stays out of the
 * player's catalog until the gateway page is decoded. The test marks the player's gateway progress
 * as both earned and claimed, then calls the decode step with the oracle entry for that page.
 * After that the player must count as opened, and the lesson must appear in the knowledge
 * snapshot.
 */
package dev.belnerix.castalia.knowledge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.sanctuary.gateway.GatewayData;
import dev.belnerix.sanctuary.gateway.GatewayService;
import host.Boot;
import host.Host;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Volume 6, the afterglow lessons: loaded with the catalog, shown once the mountain afterglow page is decoded. */
class AfterglowKnowledgeTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    /**
     * Walks the snapshot's "catalog" list, read as compound tags (tag type 10), and reports
     * whether any row's "id" string equals the given id.
     */
    private boolean listed(ServerPlayer player, String id) {
        for (Tag row : SpringKnowledge.snapshot(player).m_128437_("catalog", 10))
            if (((CompoundTag) row).m_128461_("id").equals(id)) return true;
        return false;
    }

    @Test
    void afterglowLessonsOpenOnceThePageIsDecoded() {
        ServerPlayer player = boot.player();
        String lesson = "belnerix:mountain_afterglow";
        assertTrue(AfterglowKnowledge.lesson(lesson));
        assertFalse(listed(player, lesson));
        GatewayData.Progress progress = GatewayData.get(boot.server).progress(player.m_20148_());
        progress.earned = progress.claimed = true;
        GatewayService.decoded(player, OracleEntries.get(GatewayService.PAGE));
        assertTrue(AfterglowKnowledge.opened(player));
        assertTrue(listed(player, lesson));
    }
}
