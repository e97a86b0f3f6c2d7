/*
 * Sets the development property and checks that development-only subcommands appear in the
 * suggestions. The property is set in a static initializer, which runs when the class loads and so
 * before the field below boots the host. It is a JVM-wide system property, and nothing here clears
 * it.
 */
package dev.belnerix.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** With -Dbelnerix.developmentCommands=true every module registers its full tree. */
class DevelopmentCommandsTest {
    static {
        System.setProperty("belnerix.developmentCommands", "true");
    }

    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void fullTreeStaysInDevelopmentMode() {
        String roots = Console.execute(boot, "suggest /belnerix ");
        // The checks use contains rather than the full list, so adding more development roots does
        // not break them.
        assertTrue(roots.contains("max") && roots.contains("alo") && roots.contains("colchis"), roots);
        String kyknos = Console.execute(boot, "suggest /belnerix kyknos ");
        assertTrue(kyknos.contains("auto") && kyknos.contains("equip") && kyknos.contains("trace"), kyknos);
        assertTrue(Console.execute(boot, "suggest /belnerix delphi ").contains("test_area"));
        assertTrue(Console.execute(boot, "suggest /belnerix colchis court_admin ").contains("build"));
    }
}
