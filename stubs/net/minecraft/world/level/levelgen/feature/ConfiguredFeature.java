// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.ConfiguredFeature: a feature with its configuration, as a data pack's worldgen/configured_feature names it.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** f_65377_: the feature; f_65378_: its configuration */
public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F f_65377_, FC f_65378_) {
    /** place: runs the feature with its configuration at the position; whether it placed anything. */
    public boolean m_224953_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return f_65377_.m_142674_(new FeaturePlaceContext<>(level, generator, random, origin, f_65378_));
    }
}
