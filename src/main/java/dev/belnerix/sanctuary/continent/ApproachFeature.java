/*
 * Paves a path and a landing in the SanctuaryKeys.LEVEL dimension once ContinentModule reports the
 * chunk reshaped. For each column of one 16×16 chunk inside a fixed window, it measures the
 * distance to LandformShape's path. Columns within a jittered width are paved at the top surface
 * block, or at y 322 on the landing. Columns near the centre line north of z -25 get a pale tile,
 * and every other paved column gets weathered marble.
 */
package dev.belnerix.sanctuary.continent;

import dev.belnerix.sanctuary.SanctuaryKeys;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;

public final class ApproachFeature extends Feature<NoneFeatureConfiguration> {
    public ApproachFeature() { super(NoneFeatureConfiguration.f_67815_); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!context.m_159774_().m_6018_().m_46472_().equals(SanctuaryKeys.LEVEL) || !ContinentModule.reshaped(context.m_159775_())) return false;
        // Shifting right then left by 4 floors to the chunk origin, so -1 becomes -16.
        int startX = context.m_159777_().m_123341_() >> 4 << 4, startZ = context.m_159777_().m_123343_() >> 4 << 4;
        if (startX < -64 || startX > 80 || startZ < -64 || startZ > 336) return false;
        BlockState weathered = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "oracle_weathered_marble")).m_49966_();
        BlockState pale = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "olympus_light_pattern_tile")).m_49966_();
        var pos = new BlockPos.MutableBlockPos();
        for (int x = startX; x < startX + 16; x++) {
            for (int z = Math.max(-56, startZ); z < Math.min(337, startZ + 16); z++) {
                LandformShape.Path sample = LandformShape.path(x, z);
                double width = z < -20 ? 10 : Math.max(3, sample.width() * 0.58);
                // Keeps the low three bits of a coordinate hash, giving 0 to 0.875 to ragged the
                // path edge. Example: x 1, z 1 gives 7 ^ 3 = 4, which is 0.5.
                double edge = ((x * 73428767L ^ z * 912931L) & 7L) / 8.0;
                boolean landing = Math.abs(x) <= 8 && z >= -44 && z <= -28;
                if (!landing && sample.distance() > width - edge) continue;

                // Pave the surface block of each path column; the landing sits at a fixed height.
                int y = landing ? 322 : context.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Columns whose surface lies below 200 stay unpaved.
                if (y < 200) continue;
                if (landing) {
                    // Fills y 320 and 321 beneath the fixed landing height.
                    for (int clear = 320; clear < 322; clear++) context.m_159774_().m_7731_(pos.m_122178_(x, clear, z), weathered, 2);
                }
                context.m_159774_().m_7731_(pos.m_122178_(x, y, z), !landing && z > -25 && sample.distance() < width * 0.65 ? pale : weathered, 2);
            }
        }
        // Returns true for any chunk inside the window, even when no column was paved.
        return true;
    }
}
