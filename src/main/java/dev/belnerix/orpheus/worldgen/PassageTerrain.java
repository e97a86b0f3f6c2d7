/*
 * Answers yes/no terrain questions for placing the passage structure, reading block states from
 * noise columns that it fetches through the generation context and caches in one map shared by
 * every probe. Each instance may fetch at most 256 distinct columns, and the next new column
 * throws BudgetExceeded, so a caller running several probes on one instance must be ready to catch
 * it. The public probes build on the private helpers dry, stone and walk, while enclosed also
 * reads a heightmap through the context.
 */
package dev.belnerix.orpheus.worldgen;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Read-only terrain probes over a bounded number of cached noise columns. */
public final class PassageTerrain {

    /**
     * Unchecked and without a message: thrown from column once the cache is full, it aborts
     * whichever probe is running.
     */
    static final class BudgetExceeded extends RuntimeException {}

    private final Structure.GenerationContext context;
    /**
     * Keyed by a long packed from x and z with y fixed at 0, so all heights of one column share a
     * single entry.
     */
    private final Map<Long, NoiseColumn> columns = new HashMap<>();
    /**
     * MAX_COLUMNS caps the cache, MAX_FLOOD caps the visited set in openArea, and RADIUS is how
     * far openArea may reach horizontally from its start, measured as the larger of the x and z
     * distances.
     */
    private static final int MAX_COLUMNS = 256, MAX_FLOOD = 64, RADIUS = 8;

    public PassageTerrain(Structure.GenerationContext context) { this.context = context; }

    private NoiseColumn column(int x, int z) {
        long key = BlockPos.m_121882_(x, 0, z);
        NoiseColumn c = columns.get(key);
        if (c != null) return c;
        // The budget is checked only on a miss, so columns already cached stay readable after the
        // limit is reached.
        if (columns.size() >= MAX_COLUMNS) throw new BudgetExceeded();
        c = context.f_226622_().m_214184_(x, z, context.f_226629_(), context.f_226624_());
        columns.put(key, c);
        return c;
    }

    private BlockState state(BlockPos p) { return column(p.m_123341_(), p.m_123343_()).m_183556_(p.m_123342_()); }
    private boolean dry(BlockPos p) { BlockState s = state(p); return s.m_60819_().m_76178_() && !s.m_60713_(Blocks.f_50752_); }
    private boolean stone(BlockPos p) { BlockState s = state(p); return s.m_280296_() && s.m_60819_().m_76178_() && !s.m_60713_(Blocks.f_50752_) && !s.m_60713_(Blocks.f_50450_); }
    private boolean walk(BlockPos feet) { return stone(feet.m_7495_()) && state(feet).m_60795_() && state(feet.m_7494_()).m_60795_() && state(feet.m_6630_(2)).m_60795_(); }

    public boolean openMouth(BlockPos feet, Direction outward) {
        // Tests walk at offsets -1, 0 and 1 along outward.m_122427_() and fails on the first
        // position that does not pass.
        for (int sideways = -1; sideways <= 1; sideways++) if (!walk(feet.m_5484_(outward.m_122427_(), sideways))) return false;
        return true;
    }

    /**
     * For length 10 this samples 11 steps, 7 side offsets and 7 y offsets, which is 539 positions,
     * and it returns false at the first one that is not dry.
     */
    public boolean dryConnection(BlockPos entrance, Direction outward, int length) {
        // The corridor and a margin around it must hold no fluid.
        for (int step = 1; step <= length + 1; step++)
            for (int side = -3; side <= 3; side++)
                for (int y = -2; y <= 4; y++)
                    if (!dry(entrance.m_5484_(outward, step).m_5484_(outward.m_122427_(), side).m_6630_(y))) return false;
        return true;
    }

    /**
     * Breadth-first flood over positions that pass walk, staying within RADIUS horizontally and 2
     * vertically of start.
     */
    public boolean openArea(BlockPos start) {
        HashSet<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(start); queue.add(start); boolean wide = false;
        // The cap is checked only between dequeues, so seen can pass 64 by up to four positions
        // added from one dequeued position.
        while (!queue.isEmpty() && seen.size() < MAX_FLOOD) {
            BlockPos p = queue.removeFirst();
            // wide is set only for dequeued positions, so a position at distance 5 that is still
            // queued when the cap stops the loop does not count.
            if (Math.max(Math.abs(p.m_123341_() - start.m_123341_()), Math.abs(p.m_123343_() - start.m_123343_())) >= 5) wide = true;
            for (Direction d : List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)) {
                BlockPos q = p.m_121945_(d);
                if (Math.max(Math.abs(q.m_123341_() - start.m_123341_()), Math.abs(q.m_123343_() - start.m_123343_())) > RADIUS) continue;
                // Tries the same height, then one up, then one down, and keeps only the first that
                // passes, so each direction adds at most one position.
                for (int dy : new int[] {0, 1, -1}) {
                    BlockPos n = q.m_6630_(dy);
                    if (Math.abs(n.m_123342_() - start.m_123342_()) <= 2 && !seen.contains(n) && walk(n)) {
                        seen.add(n); queue.addLast(n); break;
                    }
                }
            }
        }
        // The start is counted toward the 18 even though walk is never applied to it.
        return seen.size() >= 18 && wide;
    }

    public boolean enclosed(BlockPos origin, Rotation rotation) {
        int stoneCount = 0, total = 0;
        for (int x : new int[] {0, 7, 14, 21, 28}) for (int z : new int[] {0, 6, 12, 18}) {
            // A 5 by 4 grid of 20 columns is rotated about origin, and each column gets 7 samples,
            // 140 in all.
            BlockPos footprint = origin.m_121955_(new BlockPos(x, 0, z).m_7954_(rotation));
            int seafloor = context.f_226622_().m_214096_(footprint.m_123341_(), footprint.m_123343_(), Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_());
            // The heightmap value must exceed origin y plus 41, that is 12 above the topmost
            // sample, or the check fails at once.
            if (seafloor <= origin.m_123342_() + 29 + 12) return false;
            for (int y : new int[] {0, 5, 10, 15, 20, 25, 29}) {
                BlockPos p = footprint.m_6630_(y);
                if (!dry(p)) return false;
                if (stone(p)) stoneCount++;
                total++;
            }
        }
        // Any sample that is not dry has already returned false, so this only asks whether about
        // 85 percent of the 140 samples, near 119, are stone.
        return stoneCount >= Math.ceil(total * 0.85);
    }
}
