package dev.belnerix.orpheus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Orpheus passage from its template: placed and registered by the commands, then listed by status; no monster spawns naturally inside. */
class PassageSiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placeBuildsThePassageRegisterFindsItAgainAndStatusListsIt() {
        assertEquals(0, boot.command("/belnerix orpheus status"));
        assertEquals(1, boot.command("/belnerix orpheus place 200 30 200 NONE NONE 190 63 190 true"));
        assertEquals(1, boot.command("/belnerix orpheus status"));
        // no monster spawns naturally in its interior
        assertEquals("refused by the spawn placement check", Console.execute(boot, "spawn minecraft:enderman 224 35 212 natural"));
        assertTrue(Console.execute(boot, "spawn minecraft:enderman 224 35 250 natural").startsWith("spawned naturally "));
        // a passage already in the world (placed as a template) registers without being rebuilt
        assertEquals(1, boot.command("/place template belnerix:underworld/orpheus_passage 300 30 300"));
        assertEquals(1, boot.command("/belnerix orpheus register 300 30 300 NONE NONE 290 63 290 false"));
        assertEquals(2, boot.command("/belnerix orpheus status"));
        // an overlapping registration is refused
        assertEquals(0, boot.command("/belnerix orpheus register 305 30 305 NONE NONE 290 63 290 false"));
    }
}
