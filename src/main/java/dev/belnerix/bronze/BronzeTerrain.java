/*
 * Samples generator noise columns to test whether a candidate site has rock below the entrance,
 * open space in front of it and dry ground around the corridor and the buried body. Columns are
 * cached by x and z, and once 640 distinct columns are held any new lookup throws Budget, which
 * BronzeStructure catches to abandon the chunk.
 */
package dev.belnerix.bronze;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;

final class BronzeTerrain {
    private final Structure.GenerationContext context;
    static final class Budget extends RuntimeException {}
    private final Map<Long, NoiseColumn> columns = new HashMap<>();

    BronzeTerrain(Structure.GenerationContext context) { this.context = context; }

    BlockState state(BlockPos pos) {
        long key = BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_());
        NoiseColumn column = columns.get(key);
        if (column == null) {
            // The limit counts distinct columns over the sampler's whole life, so repeat reads of
            // cached columns cost nothing.
            if (columns.size() >= 640) throw new Budget();
            column = context.f_226622_().m_214184_(pos.m_123341_(), pos.m_123343_(),
                context.f_226629_(), context.f_226624_());
            columns.put(key, column);
        }
        return column.m_183556_(pos.m_123342_());
    }

    boolean dry(BlockPos pos) {
        BlockState value = state(pos);
        return value.m_60819_().m_76178_() && !value.m_60713_(Blocks.f_50752_);
    }

    boolean rock(BlockPos pos) {
        BlockState value = state(pos);
        return value.m_280296_() && dry(pos) && !value.m_60713_(Blocks.f_50450_);
    }

    /**
     * Needs rock under the entrance, the 3 wide by 3 high opening to pass m_60795_, and at least
     * 16 of the 25 positions in the 5 by 5 patch ahead to pass it.
     */
    boolean mouth(BlockPos entrance, Direction out) {
        if (!rock(entrance.m_7495_())) return false;
        for (int side = -1; side <= 1; side++) for (int up = 0; up < 3; up++)
            if (!state(entrance.m_5484_(out.m_122427_(), side).m_6630_(up)).m_60795_()) return false;
        int open = 0;
        for (int forward = 1; forward <= 5; forward++)
            for (int side = -2; side <= 2; side++) if (state(entrance.m_5484_(out, forward)
                .m_5484_(out.m_122427_(), side)).m_60795_()) open++;
        return open >= 16;
    }

    boolean connection(BlockPos entrance, Direction out, int length) {
        // Checks a box 9 wide and 8 high over length + 1 steps; length 3 means 4 × 9 × 8 = 288
        // samples across 36 columns.
        for (int forward = 1; forward <= length + 1; forward++)
            for (int side = -4; side <= 4; side++) for (int y = -2; y <= 5; y++)
                if (!dry(entrance.m_5484_(out, forward).m_5484_(out.m_122427_(), side).m_6630_(y))) return false;
        return true;
    }

    boolean enclosed(BronzeSite site) {
        int surfaceBlocks = 0, samples = 0;
        // A grid of 13 x values by 14 z values gives 182 sample points over the footprint.
        for (int x = 0; x <= 72; x += 6) for (int z = 0; z <= 104; z += 8) {
            BlockPos ground = site.world(x, 0, z);
            int surface = context.f_226629_().m_141937_();
            int top = context.f_226629_().m_151558_() - 1, bottom = site.origin().m_123342_() + 49;
            for (int y = top; y >= bottom; y--)
                if (state(ground.m_175288_(y)).m_280296_()) { surface = y + 1; break; }
            if (surface < site.origin().m_123342_() + 50) return false;
            if (context.f_226623_().m_203407_(ground.m_123341_() >> 2, surface >> 2, ground.m_123343_() >> 2,
                context.f_226624_().m_224579_()).m_203656_(BiomeTags.f_207603_)) return false;
            for (int y = 0; y < 38; y += 3) { BlockPos pos = ground.m_6630_(y); samples++;
                if (!dry(pos)) return false;
                if (rock(pos)) surfaceBlocks++; }
        }
        // Reached only when every point passed; at the full 182 × 13 = 2366 samples, at least 1704
        // must be rock.
        return surfaceBlocks >= samples * .72;
    }
}
