package dev.belnerix.pegasus.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Host;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** `/place structure` finds the Peirene sanctuary a site on the western slope, by its own site search and ring route plan:
 *  its altar registers the trial site. */
class PeireneSanctuarySiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedSanctuaryAltarRegistersTheTrialSite() {
        assertEquals(1, boot.command("/place structure belnerix:peirene_sanctuary -4600 64 0"));
        for (int i = 0; i < 3; i++) boot.tick();
        assertEquals(1, PeireneData.get(boot.server).sites.size());
    }
}
