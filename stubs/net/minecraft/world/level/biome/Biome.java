// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome (climate values only here).
package net.minecraft.world.level.biome;

public class Biome {
    private final float temperature, downfall;
    private final boolean precipitation;
    public Biome(boolean precipitation, float temperature, float downfall) { this.precipitation = precipitation; this.temperature = temperature; this.downfall = downfall; }
}
