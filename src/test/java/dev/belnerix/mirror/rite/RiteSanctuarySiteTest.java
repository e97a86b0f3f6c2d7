package dev.belnerix.mirror.rite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Host;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** `/place structure` finds the shattered reflection sanctuary a cave mouth in the western cave layer, by its own search:
 *  the rite registers its site and its pillars, mirror and heart. */
class RiteSanctuarySiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedSanctuaryRegistersItsRiteSite() {
        assertEquals(1, boot.command("/place structure belnerix:shattered_reflection_sanctuary -4400 64 0"));
        boot.tick();
        RiteData data = RiteData.get(boot.server);
        assertEquals(1, data.sites.size());
        RiteSite site = data.sites.values().iterator().next();
        assertTrue(boot.level.m_7702_(site.world(RiteSite.HEART)) instanceof RiteBlockEntity);
    }
}
