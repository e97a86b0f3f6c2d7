/*
 * Runs in each chunk of the sanctuary level where `ContinentModule.massif` accepts the generator.
 * It first places massif vegetation. Then, for chunks in a window around the path, it lays a paved
 * path: marble is filled below the path height, air is cleared above it and a surface block is set
 * at it. Finally it places the pilgrimage threshold for the chunk.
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

public final class MassifPilgrimageFeature extends Feature<NoneFeatureConfiguration> {
    public MassifPilgrimageFeature() { super(NoneFeatureConfiguration.f_67815_); }
    @Override public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!context.m_159774_().m_6018_().m_46472_().equals(SanctuaryKeys.LEVEL) || !ContinentModule.massif(context.m_159775_())) return false;
        // Shifting before multiplying floors toward negative infinity, so x = -1 gives chunk
        // origin -16.
        int x0 = (context.m_159777_().m_123341_() >> 4) * 16, z0 = (context.m_159777_().m_123343_() >> 4) * 16;
        MassifVegetation.place(context.m_159774_(), x0, z0);
        // Vegetation is placed before this window check, so it runs in every massif chunk, not
        // just path chunks.
        if (x0 < -176 || x0 > 128 || z0 < -64 || z0 > 736) return false;
        BlockState weathered = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "oracle_weathered_marble")).m_49966_(), pale = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "olympus_light_pattern_tile")).m_49966_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Within the chunk, z is clipped to -56..736.
        for (int x = x0; x < x0 + 16; x++) for (int z = Math.max(-56, z0); z < Math.min(737, z0 + 16); z++) {
            // South of z -20 the width is a fixed 10. The edge jitter takes the low 3 bits of a
            // coordinate hash, giving 0 to 7/8 of a block, which roughens the border.
            MassifShape.Path p = MassifShape.path(x, z); double width = z < -20 ? 10.0 : p.width() - 1.0, edge = ((x * 73428767L ^ z * 912931L) & 7L) / 8.0;
            boolean landing = Math.abs(x) <= 8 && z >= -44 && z <= -28;
            if (!landing && p.distance() > width - edge) continue;
            int y = landing ? 322 : context.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
            if (y < 100 || landing) continue;
            double height = p.y();
            int desired = (int) Math.floor(height);
            // Only columns whose surface is within 5 blocks of the path height are reshaped.
            if (Math.abs(y - desired) > 5) continue;
            // Marble fills from whichever is lower, one below the surface or one below the path,
            // up to just under the path height.
            for (int yy = Math.min(y - 1, desired - 1); yy < desired; yy++) context.m_159774_().m_7731_(at.m_122178_(x, yy, z), weathered, 2);
            // Air clears from above the path up to whichever is higher, one above the old surface
            // or two above the path.
            for (int yy = desired + 1; yy <= Math.max(y + 1, desired + 2); yy++) context.m_159774_().m_7731_(at.m_122178_(x, yy, z), Blocks.f_50016_.m_49966_(), 2);
            // A fractional height under 0.5 gets the first block. Otherwise the inner 74% of the
            // width is pale tile and the rim is weathered marble.
            BlockState surface = height - desired < 0.5 ? Blocks.f_50650_.m_49966_() : p.distance() < width * 0.74 ? pale : weathered;
            context.m_159774_().m_7731_(at.m_122178_(x, desired, z), surface, 2);
        }
        PilgrimageThreshold.place(context.m_159774_(), x0, z0);
        return true;
    }
}
