package dev.belnerix.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.belnerix.sacred.PedestalBlockEntity;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The oracle reading: the first oracle set on an oracle pedestal ringed by four offering pedestals is read with an empty hand; logging out ends the reading. */
class OracleReadingTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void firstOracleOnACompletePedestalRingIsReadUntilLogout() {
        Console.execute(boot, "/setblock 10 64 10 belnerix:oracle_offering_pedestal");
        for (String corner : new String[] {"8 64 8", "12 64 8", "8 64 12", "12 64 12"})
            Console.execute(boot, "/setblock " + corner + " belnerix:offering_pedestal");
        Console.execute(boot, "/tp @s 10 64 7");
        Console.execute(boot, "useon 10 64 10"); // the first oracle, handed out at login, is set on the pedestal
        PedestalBlockEntity altar = (PedestalBlockEntity) boot.level.m_7702_(new BlockPos(10, 64, 10));
        assertEquals("oracle_fragment", altar.getDisplayedOracle().m_41720_().toString().replaceAll(".*:", ""));
        Console.execute(boot, "useon 10 64 10"); // an empty hand reads it
        assertNotNull(OracleReadingSessions.current(boot.player()));
        assertEquals("logged out", Console.execute(boot, "logout"));
        assertNull(OracleReadingSessions.current(boot.player()));
        Console.execute(boot, "login");
    }
}
