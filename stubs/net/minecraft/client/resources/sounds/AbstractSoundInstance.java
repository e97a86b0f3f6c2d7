// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance: base sound instance holding its fields.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation f_119571_;
    protected final SoundSource f_119572_;
    protected final RandomSource f_235065_;
    /** volume, pitch */
    protected float f_119573_ = 1f, f_119574_ = 1f;
    /** x, y, z */
    protected double f_119575_, f_119576_, f_119577_;
    /** looping, relative */
    protected boolean f_119578_, f_119582_;
    /** delay */
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) { this(event.m_11660_(), source, random); }
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) { this.f_119571_ = location; this.f_119572_ = source; this.f_235065_ = random; }

    @Override public ResourceLocation m_7904_() { return f_119571_; }
    @Override public SoundSource m_8070_() { return f_119572_; }
    @Override public boolean m_7775_() { return f_119578_; }
    @Override public boolean m_7796_() { return f_119582_; }
    @Override public int m_7766_() { return f_119579_; }
    /**
     * This returns the raw field; Minecraft multiplies it by a value sampled from the resolved
     * sound's volume, and does the same for pitch.
     */
    @Override public float m_7769_() { return f_119573_; }
    @Override public float m_7783_() { return f_119574_; }
    @Override public double m_7772_() { return f_119575_; }
    @Override public double m_7780_() { return f_119576_; }
    @Override public double m_7778_() { return f_119577_; }
    @Override public SoundInstance.Attenuation m_7438_() { return f_119580_; }
    @Override public String toString() { return getClass().getSimpleName() + "[" + f_119571_ + "]"; }
}
