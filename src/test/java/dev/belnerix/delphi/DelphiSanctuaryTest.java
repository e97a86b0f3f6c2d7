/*
 * Enables development commands before the host boots and places the sanctuary at (400, 64, 400)
 * facing north. It then checks that the block at the layout's controller offset holds an oracle
 * controller and that binding its parts reports success.
 */
package dev.belnerix.delphi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Delphi sanctuary from its template: placed by the development command, its oracle controller binds its own parts. */
class DelphiSanctuaryTest {
    static { System.setProperty("belnerix.developmentCommands", "true"); }
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void sanctuaryCommandPlacesTheSanctuaryWhoseControllerBindsItsParts() {
        assertEquals(1, boot.command("/belnerix delphi sanctuary 400 64 400 north"));
        // The controller position is the command's origin plus the layout's CONTROLLER offset.
        BlockPos controller = new BlockPos(400, 64, 400).m_121955_(OracleSanctuaryLayout.CONTROLLER);
        // Checked with instanceof first, so a missing controller fails here rather than with a
        // ClassCastException on the next line.
        assertTrue(boot.level.m_7702_(controller) instanceof OracleControllerBE);
        assertTrue(((OracleControllerBE) boot.level.m_7702_(controller)).bindSanctuaryLayout());
    }
}
