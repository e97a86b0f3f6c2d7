package dev.belnerix.orpheus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Orpheus passage from its template: placed and registered by the commands, then listed by status; no monster spawns naturally inside; a failed attempt whose player stands idle inside ends at the idle timeout. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PassageSiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    @Order(1) // counts the passages from none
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

    @Test
    @Order(2)
    void aFailedAttemptWhoseChallengerStaysIdleInsideEndsAfterTheIdleTimeout() {
        assertEquals(1, boot.command("/belnerix orpheus place 400 30 400 NONE NONE 390 63 390 true"));
        PassageInstance passage = OrpheusWorldData.get(boot.server).instances.values().stream()
                .filter(i -> i.origin.equals(new BlockPos(400, 30, 400))).findFirst().orElseThrow();
        BlockPos lamp = passage.world(PassageGeometry.LAMPS[0]);
        tp(passage.world(new Vec3(13.5, 26, 5.5)));
        Console.execute(boot, "select 8"); // an empty hand
        Console.execute(boot, "useon " + lamp.m_123341_() + " " + lamp.m_123342_() + " " + lamp.m_123343_()); // the attempt starts
        assertNotNull(passage.attempt);
        tp(passage.world(new Vec3(20.5, 22, 14.5)));
        boot.tick();
        tp(passage.world(new Vec3(18.5, 22, 14.5))); // across the unconnected bridge: the attempt fails
        boot.tick();
        assertEquals(PassageAttempt.Stage.FAILED, passage.attempt.stage);
        tp(passage.world(new Vec3(13.5, 26, 5.5))); // back by the lamps, where he then stands still
        Console.execute(boot, "tick 12100");
        assertNull(passage.attempt); // the idle lock timeout ended it
    }

    private void tp(Vec3 at) {
        Console.execute(boot, "/tp @s " + at.f_82479_ + " " + at.f_82480_ + " " + at.f_82481_);
    }
}
