package dev.belnerix.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belnerix.mirror.client.MirrorCooldownView;
import host.Boot;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/**
 * The mirror cooldown, claimed on the integrated server, reaches the client through MirrorNetwork.
 * Runs on the CLIENT side: the JVM needs -Dhost.dist=CLIENT (mixins are set up per side as the first class loads).
 */
class MirrorCooldownSyncClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    private int claimedOnTheClient(int titanTier) {
        ServerPlayer player = boot.player();
        MirrorCooldowns.get(boot.server).claim(player, titanTier);
        return MirrorCooldownView.remaining();
    }

    @Test
    void claimedCooldownReachesTheClientView() {
        assertEquals(1200, claimedOnTheClient(0));
        ServerPlayer player = boot.player();
        for (int i = 0; i < 30; i++) boot.tick();
        assertEquals(1170, MirrorCooldowns.get(boot.server).remaining(player));
    }

    @Test
    void titanTiersShortenTheCooldown() {
        assertEquals(600, claimedOnTheClient(2));
        assertEquals(900, claimedOnTheClient(1));
    }
}
