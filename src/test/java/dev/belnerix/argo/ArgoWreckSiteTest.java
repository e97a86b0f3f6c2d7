package dev.belnerix.argo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Host;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** `/place structure` seats the Argo wreck in the western shallows, by the wreck's own site search: its chart chest,
 *  unpacked, holds the voyage clue. */
class ArgoWreckSiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedWreckChartChestGivesTheClueWhenUnpacked() {
        Structure wreck = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(ArgoWorldgen.ID);
        assertEquals(1, boot.command("/place structure belnerix:argo_shipwreck -4200 64 0"));
        ArgoPiece piece = (ArgoPiece) boot.level.m_6325_(-4200 >> 4, 0).m_213652_(wreck).m_73602_().get(0);
        RandomizableContainerBlockEntity chest = (RandomizableContainerBlockEntity) boot.level.m_7702_(piece.cluePosition());
        chest.m_59640_(boot.player());
        boolean clue = false;
        for (int i = 0; i < chest.m_6643_(); i++) if (!chest.m_8020_(i).m_41619_()) clue = true;
        assertTrue(clue);
    }
}
