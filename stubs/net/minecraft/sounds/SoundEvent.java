// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: a named sound (data only, nothing is played).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }

    public static SoundEvent m_262824_(ResourceLocation location) { return new SoundEvent(location); }

    public ResourceLocation m_11660_() { return location; }

    @Override public String toString() { return String.valueOf(location); }
}
