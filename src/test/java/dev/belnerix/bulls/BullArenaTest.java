/*
 * Checks that asking for a bull arena three blocks from an active one is refused before any floor
 * is built: the command returns 0, the trial count stays at one, the first trial stays ACTIVE with
 * its anchor block in place, and the block checked for the refused arena's wall stays air.
 */
package dev.belnerix.bulls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The bull arena: a second arena near a running trial is refused before its floor is built. */
class BullArenaTest {
    static {
        // Set in a static initializer so the property is already in place when the instance field
        // below starts the host, because static initializers run before field initializers.
        System.setProperty("belnerix.developmentCommands", "true");
    }

    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void secondArenaNearbyIsRefusedAndLeavesTheFirstStanding() {
        assertEquals(1, boot.command("/belnerix bulls arena 0 63 0"));
        BullTrials.Trial first = BullTrials.get(boot.level).all().iterator().next();
        assertEquals(0, boot.command("/belnerix bulls arena 3 63 0"));
        assertEquals(1, BullTrials.get(boot.level).all().size());
        assertEquals(BullTrials.Status.ACTIVE, first.status);
        assertTrue(boot.level.m_8055_(first.anchor(0)).m_60713_(BullModule.ANCHOR.get()), "the first arena's anchor is not cleared by a second floor");
        assertTrue(boot.level.m_8055_(new BlockPos(-14, 63, 0)).m_60795_(), "the refused arena raised no wall");
    }
}
