// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: read access to block states and block entities by position.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);
    @Nullable BlockEntity m_7702_(BlockPos pos);
    FluidState m_6425_(BlockPos pos);

    /** clip: the first block (and optionally fluid) shape the ray from context.from to context.to hits. */
    default BlockHitResult m_45547_(ClipContext ctx) {
        return m_151361_(ctx.m_45702_(), ctx.m_45693_(), ctx, (c, cursor) -> {
            BlockPos pos = new BlockPos(cursor);
            BlockState state = m_8055_(pos);
            FluidState fluid = m_6425_(pos);
            VoxelShape shape = switch (c.blockMode()) {
                case COLLIDER -> state.m_60742_(this, pos, c.collisionContext());
                case OUTLINE, FALLDAMAGE_RESETTING -> state.m_60651_(this, pos, c.collisionContext());
                // VISUAL traces the collision shape in this stub, while the game's clip uses the
                // block's visual shape.
                case VISUAL -> state.m_60742_(this, pos, c.collisionContext());
            };
            BlockHitResult hitBlock = shape.m_83281_() ? null : shape.m_83220_(c.m_45702_(), c.m_45693_(), pos);
            boolean fluidCounts = !fluid.m_76178_() && switch (c.fluidMode()) {
                case NONE -> false;
                case SOURCE_ONLY -> fluid.m_76170_();
                case ANY -> true;
                case WATER -> fluid.m_76152_() == net.minecraft.world.level.material.Fluids.f_76193_;
            };
            // The fluid is traced as a full unit cube here; the game traces the fluid state's own
            // shape, so a low flowing fluid is hit at its surface height.
            BlockHitResult hitFluid = fluidCounts ? Shapes.m_83144_().m_83216_(0, 0, 0).m_83220_(c.m_45702_(), c.m_45693_(), pos) : null;
            if (hitBlock == null) return hitFluid;
            if (hitFluid == null) return hitBlock;
            return c.m_45702_().m_82557_(hitBlock.m_82450_()) <= c.m_45702_().m_82557_(hitFluid.m_82450_()) ? hitBlock : hitFluid;
        }, c -> {
            Vec3 d = c.m_45702_().m_82546_(c.m_45693_());
            return BlockHitResult.m_82426_(c.m_45693_(), Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274446_(c.m_45693_()));
        });
    }

    /** traverseBlocks: walks the block positions along the segment (voxel DDA), returning the first non-null tester result. */
    static <T, C> T m_151361_(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        double x1 = Mth.m_14139_(-1.0E-7D, to.f_82479_, from.f_82479_), y1 = Mth.m_14139_(-1.0E-7D, to.f_82480_, from.f_82480_), z1 = Mth.m_14139_(-1.0E-7D, to.f_82481_, from.f_82481_);
        double x0 = Mth.m_14139_(-1.0E-7D, from.f_82479_, to.f_82479_), y0 = Mth.m_14139_(-1.0E-7D, from.f_82480_, to.f_82480_), z0 = Mth.m_14139_(-1.0E-7D, from.f_82481_, to.f_82481_);
        int bx = Mth.m_14107_(x0), by = Mth.m_14107_(y0), bz = Mth.m_14107_(z0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(bx, by, bz);
        T first = tester.apply(context, pos);
        if (first != null) return first;
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0D - (x0 - Math.floor(x0)) : (x0 - Math.floor(x0)));
        double ty = tdy * (sy > 0 ? 1.0D - (y0 - Math.floor(y0)) : (y0 - Math.floor(y0)));
        double tz = tdz * (sz > 0 ? 1.0D - (z0 - Math.floor(z0)) : (z0 - Math.floor(z0)));
        while (tx <= 1.0D || ty <= 1.0D || tz <= 1.0D) {
            if (tx < ty) { if (tx < tz) { bx += sx; tx += tdx; } else { bz += sz; tz += tdz; } }
            else if (ty < tz) { by += sy; ty += tdy; } else { bz += sz; tz += tdz; }
            T r = tester.apply(context, pos.m_122178_(bx, by, bz));
            if (r != null) return r;
        }
        return onFail.apply(context);
    }
}
