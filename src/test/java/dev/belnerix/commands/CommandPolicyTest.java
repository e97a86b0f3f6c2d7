/*
 * Boots a dedicated-server host without the development property and checks which /belnerix
 * subcommands are reachable, using the console's suggestion output and command return values. The
 * field initializer calls Host.boot again for every test instance. JUnit builds a new instance per
 * test method, so each test works through its own boot handle.
 */
package dev.belnerix.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.castalia.knowledge.KnowledgeCatalog;
import dev.belnerix.castalia.knowledge.SpringKnowledge;
import host.Boot;
import host.Console;
import host.Host;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Without the development property only CommandPolicy's public paths below /belnerix are registered. */
class CommandPolicyTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void publicRootsIncludeColchisAndKnowledge() {
        // The expected string fixes both the set and the alphabetical order of the public roots,
        // so exposing or hiding any root breaks it.
        assertEquals("[bulls, colchis, delphi, dimension, encounter, fortress, hydra, knowledge, kyknos, orion, "
                + "orpheus, sleeping_wood, talos]", Console.execute(boot, "suggest /belnerix "));
        assertEquals("[court, court_admin, field]", Console.execute(boot, "suggest /belnerix colchis "));
        assertEquals("[reset_nearest]", Console.execute(boot, "suggest /belnerix colchis court_admin "));
    }

    @Test
    void developmentSubcommandsOfKyknosAndDelphiAreNotPublic() {
        assertEquals("[remove, spawn]", Console.execute(boot, "suggest /belnerix kyknos "));
        assertEquals("[bind, inspect, sanctuary]", Console.execute(boot, "suggest /belnerix delphi "));
        // An unregistered path returns 0 here. "max" is a development-only root, as
        // DevelopmentCommandsTest shows.
        assertEquals(0, boot.command("/belnerix max"));
    }

    @Test
    void colchisFieldRefusesBeforeABullTrial() {
        // Output is captured by swapping System.out, and the finally block puts the original
        // stream back even when the assertion throws.
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true));
        try {
            // The refusal still returns 0, and its message goes to standard output.
            assertEquals(0, boot.command("/belnerix colchis field"));
        } finally {
            System.setOut(out);
        }
        // The captured text doubles as the failure message, so a mismatch shows what was actually
        // printed.
        assertTrue(said.toString().contains("You must complete the bronze bull trial first."), said.toString());
    }

    @Test
    void knowledgeUnlocksEverySpringEntry() {
        // At least one entry starts locked, so the later all-unlocked check can only come from the
        // command.
        assertFalse(SpringKnowledge.allUnlocked(boot.player()));
        assertTrue(boot.command("/belnerix knowledge") > 0);
        assertTrue(SpringKnowledge.allUnlocked(boot.player()));
        assertTrue(SpringKnowledge.knows(boot.player(), KnowledgeCatalog.entries().get(0).id()));
    }
}
