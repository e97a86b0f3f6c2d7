// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration: the configuration of a feature.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {}
