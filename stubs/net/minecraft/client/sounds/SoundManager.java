// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: tracks playing sound instances and ticks them; makes no sound.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;

public class SoundManager {
    private final Set<SoundInstance> active = new LinkedHashSet<>();
    /** Every instance ever played, in order (observable by tests). */
    public final List<SoundInstance> played = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        sound = event.getSound();
        if (sound == null || !sound.m_7767_()) return;
        played.add(sound);
        if (sound instanceof TickableSoundInstance t) {
            if (t.m_7801_()) return;
            active.add(sound);
        } else if (sound.m_7775_()) active.add(sound);
    }
    /** stop */
    public void m_120399_(SoundInstance sound) { active.remove(sound); }
    /** isActive */
    public boolean m_120403_(SoundInstance sound) { return active.contains(sound); }

    /** tick: ticks tickable sounds and drops the ones that stopped (the host calls this each client tick). */
    public void m_120389_(boolean paused) {
        if (paused) return;
        for (SoundInstance s : new ArrayList<>(active)) {
            if (s instanceof TickableSoundInstance t) {
                t.m_7788_();
                if (t.m_7801_()) active.remove(s);
            }
        }
    }
}
