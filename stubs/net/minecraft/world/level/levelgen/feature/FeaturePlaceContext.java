// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FeaturePlaceContext: what a feature needs to place itself: level, generator, random, origin, config.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
    private final WorldGenLevel level;
    private final ChunkGenerator chunkGenerator;
    private final RandomSource random;
    private final BlockPos origin;
    private final FC config;
    /**
     * Minecraft's context also takes an optional top-level configured feature first; this one has
     * no such slot.
     */
    public FeaturePlaceContext(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin, FC config) {
        this.level = level; this.chunkGenerator = generator; this.random = random; this.origin = origin; this.config = config;
    }
    public WorldGenLevel m_159774_() { return level; }
    public ChunkGenerator m_159775_() { return chunkGenerator; }
    public RandomSource m_225041_() { return random; }
    public BlockPos m_159777_() { return origin; }
    public FC m_159778_() { return config; }
}
