// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: climate sampling for biome placement.
package net.minecraft.world.level.biome;

public class Climate {
    @FunctionalInterface
    public interface Sampler { long[] sample(int x, int y, int z); }
}
