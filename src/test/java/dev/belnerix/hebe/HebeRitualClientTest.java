/*
 * Runs on the client. The forged cup is drunk until armed, then the player drops into the void.
 * Over 300 ticks, each followed by a rendered frame, the test keeps the peak cup count, liquid
 * vertex count and overlay alpha the ritual client reports.
 */
package dev.belnerix.hebe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModItems;
import dev.belnerix.client.HebeRitualClient;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Hebe's ascension as its player sees it: the cup drawn before them, its light, and the blackout. */
class HebeRitualClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void theAscensionRitualIsShownToItsPlayer() {
        ServerPlayer player = boot.player();
        Console.execute(boot, "/give @s belnerix:hebe_chalice_fake{\"belnerix:forge_level\":3}");
        Console.execute(boot, "select 1");
        // Up to 80 drinks, each given 40 ticks. The cup's ready time and its item cooldown are
        // then cleared, so the next use is not blocked.
        for (int i = 0; i < 80 && HebeSystem.armedSlot(player) < 0; i++) { // every blessing, then one more drink
            Console.execute(boot, "use");
            Console.execute(boot, "tick 40");
            HebeSystem.data(player).m_128356_("drink_ready_at", 0L); // the cup's long rest skipped
            player.m_36335_().m_41527_(ModItems.HEBE_CHALICE_FAKE.get());
        }
        Console.execute(boot, "/tp @s 0.5 -200 0.5");
        // Peaks over all frames are compared, so each effect must show on at least one frame; an
        // alpha of 255 is a fully opaque blackout.
        int cups = 0, vertices = 0, black = 0;
        for (int t = 0; t < 300; t++) {
            Console.execute(boot, "tick 1");
            Console.execute(boot, "frame");
            cups = Math.max(cups, HebeRitualClient.worldCups);
            vertices = Math.max(vertices, HebeRitualClient.liquidVertices);
            black = Math.max(black, HebeRitualClient.overlayAlpha);
        }
        assertEquals(1, cups);
        assertTrue(vertices > 0);
        assertEquals(255, black);
    }
}
