// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature: a placeable world generation feature.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.LevelAccessor;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configCodec;
    public Feature(Codec<FC> codec) { this.configCodec = codec; }
    /** configuredCodec: this feature configured by a data pack's "config". */
    public Codec<ConfiguredFeature<FC, Feature<FC>>> m_65787_() {
        return configCodec.fieldOf("config").codec().flatXmap(config -> DataResult.success(new ConfiguredFeature<>(this, config)), feature -> DataResult.success(feature.f_65378_()));
    }
    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);
}
