/*
 * Places the sanctum during world generation, one chunk per call: after the checks pass it builds
 * only that chunk's slice, then records the chunk through CoeusSanctum's three marks. It declines
 * unless the level is SanctuaryKeys.LEVEL, ContinentModule.massif passes for the value the context
 * supplies, and CoeusSanctumPlan.touches the chunk.
 */
package dev.belnerix.sanctuary.continent;

import dev.belnerix.sanctuary.SanctuaryKeys;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class CoeusSanctumFeature extends Feature<NoneFeatureConfiguration> {
    public CoeusSanctumFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Shifting by 4 floors, so block x = -1 gives chunk -1, not 0.
        int x = context.m_159777_().m_123341_() >> 4;
        int z = context.m_159777_().m_123343_() >> 4;
        if (!context.m_159774_().m_6018_().m_46472_().equals(SanctuaryKeys.LEVEL)
                || !ContinentModule.massif(context.m_159775_())
                || !CoeusSanctumPlan.touches(x, z)) {
            return false;
        }
        // The builder clips to this chunk, so other chunks are built by their own calls.
        new CoeusSanctumBuilder(context.m_159774_(), x, z).build();
        CoeusSanctum.mark(context.m_159774_().m_6018_(),
                ChunkPos.m_45589_(x, z), true);
        CoeusSanctum.markLit(context.m_159774_().m_6018_(),
                ChunkPos.m_45589_(x, z));
        CoeusSanctum.markCurrent(context.m_159774_().m_6018_(),
                ChunkPos.m_45589_(x, z));
        return true;
    }
}
