// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.OreFeature: places an ore blob replacing matching blocks.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

public class OreFeature extends Feature<OreConfiguration> {
    public OreFeature(Codec<OreConfiguration> codec) { super(codec); }
    /** place: a blob of about size blocks around the origin, replacing states the targets accept. */
    @Override public boolean m_142674_(FeaturePlaceContext<OreConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        OreConfiguration config = context.m_159778_();
        BlockPos origin = context.m_159777_();
        int placed = 0;
        // Minecraft's ore is blobs along a random line with an air-exposure discard chance; this
        // is one sphere, e.g. size 8 gives radius 1.83, each spot kept at about 80%.
        double radius = Math.cbrt(config.f_67839_) / 1.5D + 0.5D;
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dy * dy + dz * dz > radius * radius || random.m_188501_() > 0.8F) continue;
            BlockPos p = origin.m_7918_(dx, dy, dz);
            BlockState at = level.m_8055_(p);
            for (OreConfiguration.TargetBlockState t : config.f_161005_) {
                if (t.f_161032_.test(at)) { level.m_7731_(p, t.f_161033_, 2); placed++; break; }
            }
        }
        return placed > 0;
    }
}
