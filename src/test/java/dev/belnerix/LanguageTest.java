package dev.belnerix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The mod's en_us.json is loaded as Forge loads a mod's language: what it sends reaches the player as English text. */
class LanguageTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void theSpearsStanceMessageReachesThePlayerInEnglishWithItsStanceFilledIn() {
        Console.execute(boot, "give belnerix:achilles_spear");
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true));
        try {
            Console.execute(boot, "use"); // message.belnerix.spear.mode with tooltip.belnerix.spear.mode.sweep as its argument
        } finally {
            System.setOut(out);
        }
        assertTrue(said.toString().contains("[Dev] Stance: Sweep"), said.toString());
    }
}
