/*
 * Lays a paved route through the Alpine part of SanctuaryKeys.LEVEL, one chunk at a time. For each
 * column, AlpineShape.path gives distance, width and target height. Columns near the route whose
 * generated surface lies within 5 blocks of that height get support below, Blocks.f_50016_ above
 * and a surface block.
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

/** Marble path laid along the Alpine pilgrimage route. */
public final class AlpinePilgrimageFeature extends Feature<NoneFeatureConfiguration> {
    public AlpinePilgrimageFeature() { super(NoneFeatureConfiguration.f_67815_); }
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!context.m_159774_().m_6018_().m_46472_().equals(SanctuaryKeys.LEVEL) || !ContinentModule.alpine(context.m_159775_())) return false;
        // The shift floors, so x 37 gives chunk origin 32 and x -5 gives -16.
        int x0 = (context.m_159777_().m_123341_() >> 4) * 16, z0 = (context.m_159777_().m_123343_() >> 4) * 16;
        if (x0 < -176 || x0 > 128 || z0 < -64 || z0 > 736) return false;
        BlockState weathered = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "oracle_weathered_marble")).m_49966_();
        BlockState pale = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "olympus_light_pattern_tile")).m_49966_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x0 + 16; x++) for (int z = Math.max(-56, z0); z < Math.min(737, z0 + 16); z++) {
            // Below z -20 the width is fixed at 10; edge is a hashed 0 to 0.875 in eighths, making
            // the border ragged yet repeatable for each column.
            AlpineShape.Path path = AlpineShape.path(x, z); double width = z < -20 ? 10 : path.width() - 1.0; double edge = ((x * 73428767L ^ z * 912931L) & 7L) / 8.0;
            boolean landing = Math.abs(x) <= 8 && z >= -44 && z <= -28; if (!landing && path.distance() > width - edge) continue;
            int y = landing ? 322 : context.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1; if (y < 100 || landing) continue;
            double height = path.y(); int desired = (int)Math.floor(height); if (Math.abs(y - desired) > 5) continue;
            // Surface 150 with desired 153 fills 149 to 152; where the ground is above the path, a
            // single block is placed at desired-1.
            for (int yy = Math.min(y - 1, desired - 1); yy < desired; yy++) context.m_159774_().m_7731_(at.m_122178_(x, yy, z), weathered, 2);
            // Covers at least two blocks, plus any ground above the path.
            for (int yy = desired + 1; yy <= Math.max(y + 1, desired + 2); yy++) context.m_159774_().m_7731_(at.m_122178_(x, yy, z), Blocks.f_50016_.m_49966_(), 2);
            // A fraction under 0.5 picks the Blocks.f_50650_ state; otherwise the inner 74% of the
            // width gets pale tile and the rim weathered marble.
            BlockState surface = (height - desired) < 0.5 ? Blocks.f_50650_.m_49966_() : (path.distance() < width * 0.74 ? pale : weathered);
            context.m_159774_().m_7731_(at.m_122178_(x, desired, z), surface, 2);
        }
        return true;
    }
}
