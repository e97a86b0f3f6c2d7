package dev.belnerix.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.media.client.MediaClient;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.client.sounds.SoundManager;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Kyknos' battle music: started on the client once the boss near the player fights, and found in the mod's sounds.json. */
class KyknosMusicClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void battleMusicPlaysWhileKyknosFightsNearby() {
        SoundManager sounds = boot.client.minecraft.m_91106_();
        Console.execute(boot, "/belnerix kyknos spawn");
        Console.execute(boot, "tick 60");
        assertEquals(1, MediaClient.musicStarts);
        assertTrue(MediaClient.musicOwned());
        assertEquals(MediaSounds.BATTLE.m_11660_(), MediaClient.musicSound().m_7904_());
        assertTrue(sounds.played.contains(MediaClient.musicSound()));
        assertTrue(sounds.m_120403_(MediaClient.musicSound())); // playing: known to the sound manager
    }
}
