/*
 * Summons a Pegasus with the bridle and checks that one stands within 64 blocks of the player. It
 * then kills the player with /kill and expects no Pegasus left 60 ticks later.
 */
package dev.belnerix.pegasus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** A summoned Pegasus leaves when its owner is killed by /kill. */
class PegasusOwnerDeathTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    /**
     * Counts Pegasus entities within 64 blocks of the player's bounding box, with no filter on
     * their state.
     */
    private int pegasi() {
        return boot.level.m_6443_(PegasusEntity.class, boot.player().m_20191_().m_82400_(64), e -> true).size();
    }

    @Test
    void theOwnersDeathSendsThePegasusAway() {
        Console.execute(boot, "give belnerix:pegasus_bridle");
        Console.execute(boot, "use");
        Console.execute(boot, "tick 20");
        assertEquals(1, pegasi());
        assertEquals("-> 1", Console.execute(boot, "/kill @s"));
        // The death must already show before the 60-tick wait begins.
        assertTrue(boot.player().m_21224_());
        Console.execute(boot, "tick 60"); // it fades out
        assertEquals(0, pegasi());
    }
}
