// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager: background music; records the current track, makes no sound.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;
    /** The next vanilla track the manager would start (the host sets it from the situation). */
    public SoundEvent situationalMusic;

    public MusicManager(Minecraft minecraft) { this.minecraft = minecraft; }

    /** tick: (re)starts the situational track when nothing plays. Mixins may cancel it (remap=false target). */
    public void m_120183_() {
        if (currentMusic != null && !minecraft.m_91106_().m_120403_(currentMusic)) currentMusic = null;
        if (currentMusic == null && situationalMusic != null) {
            currentMusic = new SimpleSoundInstance(situationalMusic.m_11660_(), SoundSource.MUSIC, 1f, 1f, RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            minecraft.m_91106_().m_120367_(currentMusic);
        }
    }
    /** stopPlaying */
    public void m_120186_() {
        if (currentMusic != null) {
            minecraft.m_91106_().m_120399_(currentMusic);
            currentMusic = null;
        }
    }
}
