package dev.belnerix.orpheus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.orpheus.client.LyreCooldownView;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Borrowed Time's passive cooldown, started on the integrated server, reaches the client through LyreCooldownNetwork. */
class LyreCooldownSyncClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void deferredLethalHitSendsItsCooldownToTheClient() {
        ServerPlayer player = boot.player();
        for (int i = 0; i < 60; i++) boot.tick(); // a player who just joined is invulnerable for 3 seconds
        assertEquals(0, LyreCooldownView.remaining());
        Console.execute(boot, "give belnerix:orpheus_lyre");
        player.m_6469_(player.m_9236_().m_269111_().m_269264_(), 25.0F);
        assertTrue(player.m_6084_());
        assertEquals(1200, LyreCooldownView.remaining());
    }
}
