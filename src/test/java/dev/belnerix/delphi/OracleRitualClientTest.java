package dev.belnerix.delphi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The solved Delphi puzzle's ritual as the client plays it: three dial beams, the guide and the laurel's reveal over the pedestal. */
class OracleRitualClientTest {
    static { System.setProperty("belnerix.developmentCommands", "true"); } // delphi test_area is a developer command
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void solvedPuzzlePlaysItsBeamsAndRevealsTheLaurel() {
        Console.execute(boot, "/belnerix delphi test_area 0 63 0");
        OracleControllerBE controller = (OracleControllerBE) boot.level.m_7702_(new BlockPos(0, 64, 0));
        Console.execute(boot, "useon -5 64 0");
        int[] dials = {-4, 0, 4};
        for (int i = 0; i < 3; i++)
            for (int n = 0; n < 6 && controller.selections()[i] != controller.targets()[i]; n++)
                Console.execute(boot, "useon " + dials[i] + " 64 -3 north");
        Console.execute(boot, "useon 0 64 0"); // the tripod checks the dials and starts the ritual
        Console.execute(boot, "tick 120");
        assertEquals(3, OracleRitualClient.beams);
        assertEquals(3, OracleRitualClient.fallbackBeams); // the test room's dials lie off the sanctuary's baked beams: particles draw them
        assertEquals(1, OracleRitualClient.reveals);
        assertEquals(1F, OracleRitualClient.revealProgress(new BlockPos(0, 64, 4), boot.client.minecraft.f_91073_.m_46467_()));
        assertTrue(Console.execute(boot, "frame").startsWith("rendered 1 frame(s)")); // the pedestal's laurel is drawn without error
    }
}
