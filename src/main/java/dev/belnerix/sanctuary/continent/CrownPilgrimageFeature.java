/*
 * World-generation feature that lays a marble and tile path along CrownShape.path within a fixed
 * strip of chunks in the SanctuaryKeys.LEVEL dimension. For each column near the path, it fills
 * marble below the path height and clears air above it. It then sets a top block chosen by
 * fractional height and distance from the centre line.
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

/** Carves and paves the pilgrimage path across the crown. */
public final class CrownPilgrimageFeature extends Feature<NoneFeatureConfiguration> {
    public CrownPilgrimageFeature() { super(NoneFeatureConfiguration.f_67815_); }
    @Override public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!context.m_159774_().m_6018_().m_46472_().equals(SanctuaryKeys.LEVEL)
                || !ContinentModule.crown(context.m_159775_())) return false;
        // Shifting right by 4 then multiplying floors to the chunk corner, so x = -5 gives -16.
        int originX = (context.m_159777_().m_123341_() >> 4) * 16, originZ = (context.m_159777_().m_123343_() >> 4) * 16;
        if (originX < -176 || originX > 128 || originZ < -64 || originZ > 736) return false;
        BlockState marble = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "oracle_weathered_marble")).m_49966_();
        BlockState tile = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "olympus_light_pattern_tile")).m_49966_();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int x = originX; x < originX + 16; x++) for (int z = Math.max(-56, originZ); z < Math.min(737, originZ + 16); z++) {
            CrownShape.Path path = CrownShape.path(x, z);
            // jitter adds 0 to 7/8 of a block of per-column noise, so the path edge is ragged.
            double width = z < -20 ? 10 : path.width() - 1, jitter = ((x * 73428767L ^ z * 912931L) & 7) / 8D;
            boolean landing = Math.abs(x) <= 8 && z >= -44 && z <= -28;
            if (!landing && path.distance() > width - jitter) continue;
            int surface = landing ? 322 : context.m_159774_().m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
            // Columns whose generated surface is below 100 are left unedited, as are landing
            // columns.
            if (surface < 100 || landing) continue;
            double y = path.y(); int feet = (int) Math.floor(y);
            // Columns where the terrain lies more than 5 blocks from the path height are left
            // alone.
            if (Math.abs(surface - feet) > 5) continue;
            for (int yy = Math.min(surface - 1, feet - 1); yy < feet; yy++)
                context.m_159774_().m_7731_(position.m_122178_(x, yy, z), marble, 2);
            // Clears at least two blocks above the path, and up to one block above the old
            // surface.
            for (int yy = feet + 1; yy <= Math.max(surface + 1, feet + 2); yy++)
                context.m_159774_().m_7731_(position.m_122178_(x, yy, z), Blocks.f_50016_.m_49966_(), 2);
            // The lower half of a block gets a fixed block from Blocks; otherwise tile is used in
            // the inner 74% of the width and marble at the rim.
            BlockState finish = y - feet < .5 ? Blocks.f_50650_.m_49966_() : path.distance() < width * .74 ? tile : marble;
            context.m_159774_().m_7731_(position.m_122178_(x, feet, z), finish, 2);
        }
        return true;
    }
}
