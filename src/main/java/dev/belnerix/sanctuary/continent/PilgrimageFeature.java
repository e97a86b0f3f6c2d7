/*
 * Carves the pilgrimage path into generated terrain one chunk at a time. It runs only in the
 * SanctuaryKeys.LEVEL dimension, only when ContinentModule.mountain passes, and only for chunks
 * inside a fixed window around the APPROACH route. For each column near the path it reads the
 * surface height. Where that lies within 5 blocks of the path's interpolated height, it fills
 * below, clears above and sets a surface block at the path height.
 */
package dev.belnerix.sanctuary.continent;

import dev.belnerix.sanctuary.SanctuaryKeys;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;

public final class PilgrimageFeature extends Feature<NoneFeatureConfiguration> {
    public PilgrimageFeature() { super(NoneFeatureConfiguration.f_67815_); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!context.m_159774_().m_6018_().m_46472_().equals(SanctuaryKeys.LEVEL)
                || !ContinentModule.mountain(context.m_159775_())) return false;
        // Shifting and then multiplying rounds down to the chunk corner, negatives included: -1
        // becomes -16.
        int x0 = (context.m_159777_().m_123341_() >> 4) * 16;
        int z0 = (context.m_159777_().m_123343_() >> 4) * 16;
        if (x0 < -176 || x0 > 128 || z0 < -64 || z0 > 736) return false;

        BlockState weathered = ForgeRegistries.BLOCKS.getValue(
                new ResourceLocation("belnerix", "oracle_weathered_marble")).m_49966_();
        ForgeRegistries.BLOCKS.getValue(
                new ResourceLocation("belnerix", "olympus_light_pattern_tile")).m_49966_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (int x = x0; x < x0 + 16; x++) {
            for (int z = Math.max(-56, z0); z < Math.min(737, z0 + 16); z++) {
                MountainShape.Path p = MountainShape.path(x, z);
                double width = z < -20 ? 10 : p.width() - 1;
                // Per-column jitter in [0, 1) that roughens the path edge.
                double edge = ((x * 73428767L ^ z * 912931L) & 7) / 8.0;
                boolean landing = Math.abs(x) <= 8 && z >= -44 && z <= -28;
                // Columns beyond the jittered width are skipped: width 17.5 with jitter 0.5 keeps
                // distances up to 17.
                if (!landing && p.distance() > width - edge) continue;

                // The generation heightmap gives the first free block, so subtracting 1 yields the
                // top block.
                int y = landing ? 322 : context.m_159774_().m_6924_(
                        Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                if (y < 100 || landing) continue;

                double height = p.y();
                int desired = (int) Math.floor(height);
                // Columns more than 5 blocks off the path height are left as they are.
                if (Math.abs(y - desired) > 5) continue;

                // Fills from just under the lower of the ground and the path up to the path:
                // ground 140 and path 143 fill 139 to 142.
                for (int yy = Math.min(y - 1, desired - 1); yy < desired; yy++)
                    context.m_159774_().m_7731_(at.m_122178_(x, yy, z), weathered, 2);
                // Clears at least two blocks above the path, or up to one block above the old
                // ground if that is higher.
                for (int yy = desired + 1; yy <= Math.max(y + 1, desired + 2); yy++)
                    context.m_159774_().m_7731_(at.m_122178_(x, yy, z), Blocks.f_50016_.m_49966_(), 2);
                // A fractional height below 0.5, such as 143.3, takes Blocks.f_50650_; otherwise
                // the weathered marble is used.
                BlockState surface = height - desired < 0.5 ? Blocks.f_50650_.m_49966_() : weathered;
                context.m_159774_().m_7731_(at.m_122178_(x, desired, z), surface, 2);
            }
        }
        return true;
    }
}
