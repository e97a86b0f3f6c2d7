// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration: ore vein configuration (targets, size, air exposure discard).
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The target is a plain predicate on the block state here, where Minecraft's TargetBlockState
 * holds a RuleTest, which also takes a random source.
 */
public class OreConfiguration implements FeatureConfiguration {
    public final List<TargetBlockState> f_161005_;
    public final int f_67839_;
    public final float f_161006_;
    public OreConfiguration(List<TargetBlockState> targets, int size, float discardChanceOnAirExposure) { this.f_161005_ = targets; this.f_67839_ = size; this.f_161006_ = discardChanceOnAirExposure; }
    public static class TargetBlockState {
        public final Predicate<BlockState> f_161032_;
        public final BlockState f_161033_;
        public TargetBlockState(Predicate<BlockState> target, BlockState state) { this.f_161032_ = target; this.f_161033_ = state; }
    }
}
