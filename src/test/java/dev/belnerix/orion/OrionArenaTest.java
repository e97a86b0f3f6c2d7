/*
 * Boots a dedicated server and summons Orion with arena data in his saved OrionCombat tag. It
 * checks that he stays DORMANT until the player is teleported onto the trigger spot. After that
 * his state must leave DORMANT while the intro is still unfinished.
 */
package dev.belnerix.orion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Orion summoned with a configured arena rests until a player steps into the arena's trigger, then starts its intro. */
class OrionArenaTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void orionWithAConfiguredArenaWakesWhenAPlayerComesNear() {
        // Origin (20,64,20) plus Trigger (0,0,-4) is (20,64,16), where the player is later
        // teleported, well inside TriggerRadius 8. The reply "-> 1" stands for one entity
        // summoned.
        assertEquals("-> 1", Console.execute(boot, "/summon belnerix:orion 20 64 20 {OrionCombat:{Arena:{Configured:1b,"
                + "Origin:[20.0d,64.0d,20.0d],Rest:[0.0d,0.0d,0.0d],Trigger:[0.0d,0.0d,-4.0d],TriggerRadius:8.0d}}}"));
        Console.execute(boot, "tick 20");
        OrionEntity orion = null;
        // Keeps the last OrionEntity found among the level's entities. If there is none, orion
        // stays null and the next line throws.
        for (Entity e : boot.level.m_8583_()) if (e instanceof OrionEntity o) orion = o;
        assertEquals(OrionCombat.State.DORMANT, orion.combat.state);
        Console.execute(boot, "/tp @s 20 64 16");
        Console.execute(boot, "tick 20");
        assertNotEquals(OrionCombat.State.DORMANT, orion.combat.state);
        // After only 20 more ticks the intro must have begun but not completed.
        assertEquals(false, orion.combat.introCompleted);
    }
}
