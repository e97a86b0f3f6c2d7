// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings: the settings of a noise chunk generator (default block, sea level, surface rule).
package net.minecraft.world.level.levelgen;

import javax.annotation.Nullable;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(BlockState f_64439_, BlockState f_64440_, int f_64444_, @Nullable SurfaceRules.RuleSource f_64443_) {
    public int f_64444_() { return f_64444_; }
}
