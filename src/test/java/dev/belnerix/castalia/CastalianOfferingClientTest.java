package dev.belnerix.castalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** An emerald thrown with the drop key into a placed Castalian spring is taken as an offering and its reading opens. */
class CastalianOfferingClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void anEmeraldDroppedIntoTheSpringOpensItsReading() {
        for (String line : new String[] {"/tp @s 700.5 63 697.5", "look 700.5 63 700.5", "give belnerix:castalian_spring_blueprint",
                "useon 700 62 700 up", "tick 5", "/tp @s 700.5 63 703.5", "look 700.5 50 703.6", "give minecraft:emerald"})
            Console.execute(boot, line); // the spring's pool lies at x 699..701, z 702..705; the player stands in it looking down
        Console.execute(boot, "key key.drop");
        assertEquals("holding nothing", Console.execute(boot, "state player").replaceAll(".* (holding \\S+).*", "$1"));
        Console.execute(boot, "tick 150"); // the reading waits for the title overlay
        assertInstanceOf(CastalianSpringProgressScreen.class, boot.client.minecraft.f_91080_);
    }
}
