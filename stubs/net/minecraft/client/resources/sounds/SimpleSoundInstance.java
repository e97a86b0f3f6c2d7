// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: a one-shot sound instance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
        this(sound.m_11660_(), source, volume, pitch, random, false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false);
    }
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random, boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        super(location, source, random);
        f_119573_ = volume; f_119574_ = pitch; f_119578_ = looping; f_119579_ = delay; f_119580_ = attenuation;
        f_119575_ = x; f_119576_ = y; f_119577_ = z; f_119582_ = relative;
    }
    /** forUI(SoundEvent, pitch, volume) */
    public static SimpleSoundInstance m_119766_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MASTER, volume, pitch, RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
    }
}
