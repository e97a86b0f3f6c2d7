// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult: a ray hit on a block face.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss, inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) { this(false, location, direction, pos, inside); }
    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        super(location); this.miss = miss; this.direction = direction; this.blockPos = pos; this.inside = inside;
    }

    /** miss */ public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(true, location, direction, pos, false); }
    /** withDirection */ public BlockHitResult m_82432_(Direction d) { return new BlockHitResult(miss, f_82445_, d, blockPos, inside); }
    /** getBlockPos */ public BlockPos m_82425_() { return blockPos; }
    /** getDirection */ public Direction m_82434_() { return direction; }
    /** isInside */ public boolean m_82436_() { return inside; }
    @Override public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
