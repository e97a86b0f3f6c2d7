/*
 * Lets oversized Delphi devices be targeted outside their own block cell. doubled builds the
 * enlarged shapes, and pick replaces a ray hit when an enlarged dial, stele or tripod is nearer
 * along the same look ray.
 */
package dev.belnerix.delphi;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OracleDeviceSize {
    public static final double DIAL_BEAM_HEIGHT = 1.3D, TRIPOD_BEAM_HEIGHT = 2.2D;
    /**
     * Each box is scaled by two around the horizontal centre and upward from the floor. For
     * example, x 0 to 1 becomes -0.5 to 1.5, and y 0 to 1 becomes 0 to 2.
     */
    static VoxelShape doubled(VoxelShape source) { VoxelShape[] out = {Shapes.m_83040_()}; source.m_83286_((a,b,c,d,e,f) -> out[0] = Shapes.m_83110_(out[0], Shapes.m_83048_(.5 + (a - .5) * 2, b * 2, .5 + (c - .5) * 2, .5 + (d - .5) * 2, e * 2, .5 + (f - .5) * 2))); return out[0].m_83296_(); }
    private static boolean enlarged(Block b) { return b instanceof OracleDialBlock || b instanceof OracleSteleBlock || b instanceof OracleTripodBlock; }
    public static HitResult pick(Entity viewer, double reach, float partialTick, HitResult original) {
        // A reach outside 0 to 64, or one that is not finite, leaves the vanilla result untouched.
        if (reach <= 0 || reach > 64 || !Double.isFinite(reach)) return original;
        Vec3 start = viewer.m_20299_(partialTick), look = viewer.m_20252_(partialTick), wide = start.m_82549_(look.m_82490_(reach));
        // best starts as the squared distance to the vanilla hit, or to full reach on a miss. Only
        // an enlarged part that is strictly closer, by more than 1e-7, replaces it.
        Vec3 end = original.m_6662_() == HitResult.Type.MISS ? wide : original.m_82450_(); double[] best = {start.m_82557_(end)}; BlockHitResult[] result = {null};
        Set<BlockPos> seen = new HashSet<>(); Level level = viewer.m_9236_(); CollisionContext context = CollisionContext.m_82750_(viewer);
        // enlarged blocks reach into neighbouring cells, so each traversed cell also checks the blocks around and below it
        BlockGetter.m_151361_(start, end, seen, (cache, p) -> { for (int x = -1; x <= 1; ++x) for (int y = -2; y <= 0; ++y) for (int z = -1; z <= 1; ++z) { BlockPos owner = p.m_7918_(x, y, z); if (!seen.add(owner) || !level.m_46805_(owner)) continue; BlockState state = level.m_8055_(owner); if (!enlarged(state.m_60734_())) continue; BlockHitResult part = state.m_60651_(level, owner, context).m_83220_(start, wide, owner); if (part == null) continue; double distance = start.m_82557_(part.m_82450_()); if (distance < best[0] - 1.0E-7D) { best[0] = distance; result[0] = part; } } return null; }, cache -> null);
        return result[0] == null ? original : result[0];
    }
    private OracleDeviceSize() {}
}
