/*
 * Tests, using only the chunk generator's base noise, whether an underground chamber site sits in
 * dry, solid ground and how its entrance can reach open air. Every block lookup goes through one
 * cache of noise columns, so the repeated probes made by enclosed, access and dryTunnel sample
 * each column once. enclosed is a yes-or-no site test. access returns a side tunnel length with
 * top set to -1, or a vertical shaft length with the surface height, or null when neither fits.
 */
package dev.belnerix.worldgen.forge;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class ForgeChamberTerrain {
    private final Structure.GenerationContext context;

    public ForgeChamberTerrain(Structure.GenerationContext context) {
        this.context = context;
    }

    /**
     * Cache of base columns keyed by packed x and z with y fixed at zero, so one entry serves
     * every height in that column.
     */
    private final Map<Long, NoiseColumn> columns = new HashMap<>();

    private NoiseColumn column(int x, int z) {
        return columns.computeIfAbsent(BlockPos.m_121882_(x, 0, z),
                key -> context.f_226622_().m_214184_(x, z, context.f_226629_(), context.f_226624_()));
    }

    /**
     * Counts as stone only when the block is solid, holds no fluid and is not the one block that
     * enclosed and access also treat as a veto.
     */
    private boolean stone(BlockPos pos) {
        BlockState state = column(pos.m_123341_(), pos.m_123343_()).m_183556_(pos.m_123342_());
        return state.m_280296_() && state.m_60819_().m_76178_() && !state.m_60713_(Blocks.f_50752_);
    }

    private boolean dry(BlockPos pos) {
        return column(pos.m_123341_(), pos.m_123343_()).m_183556_(pos.m_123342_()).m_60819_().m_76178_();
    }

    public boolean enclosed(BlockPos origin, Rotation rotation) {
        int solid = 0, total = 0;
        // Samples an 11 by 7 grid of columns six blocks apart, with x from -13 to 47 and z from 0
        // to 38, rotated with the structure, so 77 columns in all.
        for (int x = -13; x <= 47; x += 6) for (int z = 0; z <= 38; z += 6) {
            BlockPos pos = origin.m_121955_(new BlockPos(x, 0, z).m_7954_(rotation));
            NoiseColumn col = column(pos.m_123341_(), pos.m_123343_());
            // Fluid or the vetoed block at heights 0, 4, 8, 12, 16 or 20 above the origin rejects
            // the whole site at once.
            for (int y = 0; y <= 23; y += 4) {
                BlockState state = col.m_183556_(origin.m_123342_() + y);
                if (!state.m_60819_().m_76178_() || state.m_60713_(Blocks.f_50752_)) return false;
            }
            // A column counts as solid only when both the floor level and the block 22 above it
            // are stone.
            if (stone(pos) && stone(pos.m_6630_(22))) solid++;
            total++;
        }
        // With 77 columns, 0.8 × 77 = 61.6 rounds up to 62, so at most 15 columns may lack a stone
        // floor or roof.
        return solid >= Math.ceil(total * 0.80D);
    }

    public record Access(int distance, int top) {}

    public Access access(BlockPos entrance, Direction outward) {
        // Tries a horizontal tunnel first, and the first distance from 3 to 28 wins. It needs
        // stone under its end, a 3 wide by 3 high opening of air, and a dry 5 wide tunnel. It is
        // returned with top set to -1.
        for (int distance = 3; distance <= 28; distance++) {
            BlockPos end = entrance.m_5484_(outward, distance);
            if (!stone(end.m_7495_())) continue;
            boolean open = true;
            for (int side = -1; side <= 1; side++) for (int y = 0; y < 3; y++) {
                BlockPos pos = end.m_5484_(outward.m_122427_(), side).m_6630_(y);
                BlockState state = column(pos.m_123341_(), pos.m_123343_()).m_183556_(pos.m_123342_());
                open &= state.m_60795_();
            }
            if (open && dryTunnel(entrance, outward, distance)) return new Access(distance, -1);
        }
        // Falls back to a vertical shaft 7 blocks out. The surface height must be between 64 and
        // 220 and at least 4 below the build limit. The tunnel must be dry, and a 5 by 5 column
        // must be free of fluid and the vetoed block from the shaft base up to one above the
        // surface.
        int distance = 7;
        BlockPos shaft = entrance.m_5484_(outward, distance);
        int top = context.f_226622_().m_214096_(shaft.m_123341_(), shaft.m_123343_(),
                Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_());
        if (top < 64 || top > 220 || top + 3 >= context.f_226629_().m_151558_()) return null;
        if (!dryTunnel(entrance, outward, distance)) return null;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                NoiseColumn col = column(shaft.m_123341_() + dx, shaft.m_123343_() + dz);
                for (int y = shaft.m_123342_(); y <= top + 1; y++) {
                    if (!col.m_183556_(y).m_60819_().m_76178_() || col.m_183556_(y).m_60713_(Blocks.f_50752_)) {
                        return null;
                    }
                }
            }
        }
        return new Access(distance, top);
    }

    /**
     * Checks a cross-section 5 wide and 6 tall, from one below to four above, at every step from 0
     * to length inclusive. A length of 7 tests 8 × 5 × 6 = 240 blocks for fluid.
     */
    private boolean dryTunnel(BlockPos start, Direction dir, int length) {
        for (int step = 0; step <= length; step++) for (int side = -2; side <= 2; side++) for (int y = -1; y <= 4; y++) {
            if (!dry(start.m_5484_(dir, step).m_5484_(dir.m_122427_(), side).m_6630_(y))) return false;
        }
        return true;
    }
}
