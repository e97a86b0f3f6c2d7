/*
 * Answers the temple site policy's terrain questions from the generator's base noise, before any
 * chunk exists. Biome lookups go through a BiomeManager whose source caches noise biomes by packed
 * x, y and z. The column method reports the top ground block and whether it is dry, supported and
 * of an ordinary ground type.
 */
package dev.belnerix.worldgen.hebe;

import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class HebeTerrainProbe implements TempleSitePolicy.Terrain {
    private final Structure.GenerationContext context;
    private final BiomeManager biomes;

    public HebeTerrainProbe(Structure.GenerationContext context) {
        this.context = context;
        HashMap<Long, Holder<Biome>> cache = new HashMap<>();
        this.biomes = new BiomeManager((x, y, z) -> cache.computeIfAbsent(
                BlockPos.m_121882_(x, y, z),
                key -> context.f_226623_().m_203407_(x, y, z, context.f_226624_().m_224579_())
        ), BiomeManager.m_47877_(context.f_226627_()));
    }

    @Override
    public boolean plains(int x, int y, int z) {
        return biomes.m_204214_(new BlockPos(x, y, z)).m_203565_(Biomes.f_48202_);
    }

    @Override
    public TempleSitePolicy.Ground column(int x, int z) {
        ChunkGenerator generator = context.f_226622_();
        LevelHeightAccessor height = context.f_226629_();
        // The ocean-floor height is the first position above ground, so subtracting one gives the
        // top ground block, even under water.
        int y = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, height, context.f_226624_()) - 1;
        NoiseColumn column = generator.m_214184_(x, z, height, context.f_226624_());
        BlockState top = column.m_183556_(y);
        boolean ordinary = top.m_204336_(BlockTags.f_144274_)
                || top.m_204336_(BlockTags.f_13061_)
                || top.m_60713_(Blocks.f_50440_);
        // Dry needs both the top block and the one above it to be free of fluid, which rules out
        // sea and river beds.
        boolean dry = top.m_60819_().m_76178_() && column.m_183556_(y + 1).m_60819_().m_76178_();
        boolean support = true;
        // Support needs six solid, fluid-free, non-air blocks, from y down to y - 5; the first
        // failure stops the scan.
        for (int d = 0; d < 6; d++) {
            BlockState state = column.m_183556_(y - d);
            if (state.m_60795_() || !state.m_60819_().m_76178_() || !state.m_280296_()) {
                support = false;
                break;
            }
        }
        return new TempleSitePolicy.Ground(y, dry, support, ordinary);
    }
}
