// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: the sounds of a block (break, step, place...) and their volume and pitch.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56739_ = new SoundType(1.0F, 1.0F); // GRAVEL
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F); // STONE
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.5F); // METAL
    public static final SoundType f_154663_ = new SoundType(1.0F, 1.0F); // AMETHYST
    private final float volume, pitch;
    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
}
