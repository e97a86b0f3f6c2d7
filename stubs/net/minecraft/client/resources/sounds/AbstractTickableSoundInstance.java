// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractTickableSoundInstance: a ticking sound instance that can stop itself.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) { super(event, source, random); }

    @Override public boolean m_7801_() { return stopped; }
    /** stop */
    protected final void m_119609_() { stopped = true; f_119578_ = false; }
}
