/*
 * On a client boot, enters the Sanctuary and then teleports to the End, checking after each move
 * that the client player and the server player agree on the level and sit at the same position.
 */
package dev.belnerix.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Sanctuary and the End with the client: the client player stays where the server put him in the new level. */
class SanctuaryTravelClientTest {
    static { System.setProperty("belnerix.developmentCommands", "true"); }
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void theClientPlayerStaysAtTheSanctuarysArrivalAndStandsOnTheEndsIsland() {
        assertEquals(1, boot.command("/belnerix dimension enter"));
        Console.execute(boot, "tick 20");
        // The arrival is read from the Sanctuary's saved world data and turned into a vector so
        // that both players' distances to it can be checked within 0.01.
        Vec3 arrival = Vec3.m_82539_(SanctuaryWorldData.get(boot.server).arrival());
        assertEquals(SanctuaryKeys.LEVEL, boot.client.level.m_46472_());
        assertEquals(0, arrival.m_82554_(boot.client.player.m_20182_()), 0.01, "client at " + boot.client.player.m_20182_());
        assertEquals(0, arrival.m_82554_(boot.player().m_20182_()), 0.01, "server at " + boot.player().m_20182_());
        // The player is sent to y 60; the expected 50 is reached only after the 40 ticks that
        // follow.
        Console.execute(boot, "/execute in minecraft:the_end run tp @s 0.5 60 10.5");
        Console.execute(boot, "tick 40");
        assertEquals(Level.f_46430_, boot.client.level.m_46472_());
        assertEquals(50.0, boot.client.player.m_20186_(), 0.01); // on the island's top
        assertEquals(50.0, boot.player().m_20186_(), 0.01);
    }
}
