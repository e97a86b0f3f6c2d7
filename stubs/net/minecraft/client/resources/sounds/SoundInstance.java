// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a sound being played (id, source, volume, pitch, position).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    /** getLocation, getSource, isLooping, isRelative, getDelay, getVolume, getPitch, getX/Y/Z, getAttenuation */
    ResourceLocation m_7904_();
    SoundSource m_8070_();
    boolean m_7775_();
    boolean m_7796_();
    int m_7766_();
    float m_7769_();
    float m_7783_();
    double m_7772_();
    double m_7780_();
    double m_7778_();
    Attenuation m_7438_();
    /** canStartSilent */
    default boolean m_7784_() { return false; }
    /** canPlaySound */
    default boolean m_7767_() { return true; }
}
