package dev.belnerix.hebe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModItems;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Hebe's ascension: a forged cup at the forge's top level, drunk until every one of the game's blessings was had, is armed; a fall into the void then raises the player and hands back the true cup. */
class HebeAscensionTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void armedForgedCupTakesAFallIntoTheVoidAndBecomesTheTrueCup() {
        ServerPlayer player = boot.player();
        Console.execute(boot, "/give @s belnerix:hebe_chalice_fake{\"belnerix:forge_level\":3}");
        Console.execute(boot, "select 1");
        for (int i = 0; i < 80 && HebeSystem.armedSlot(player) < 0; i++) { // all 17 blessings, then one more drink
            Console.execute(boot, "use");
            for (int t = 0; t < 40; t++) boot.tick(); // drinking takes 32 ticks
            HebeSystem.data(player).m_128356_("drink_ready_at", 0L); // the cup's long rest skipped
            player.m_36335_().m_41527_(ModItems.HEBE_CHALICE_FAKE.get());
        }
        assertTrue(HebeSystem.complete(player));
        assertEquals(1, HebeSystem.armedSlot(player));
        Console.execute(boot, "/tp @s 0.5 -200 0.5");
        for (int t = 0; t < 2; t++) boot.tick();
        assertTrue(player.m_21205_().m_41619_(), "the armed cup is held in escrow during the ritual");
        for (int t = 0; t < 300; t++) boot.tick();
        assertTrue(player.m_6084_());
        assertTrue(player.m_21205_().m_150930_(ModItems.HEBE_CHALICE.get()));
    }
}
