// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: the parameters of a ray trace through blocks and fluids.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid;
        this.collisionContext = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }
    public Vec3 m_45702_() { return from; }
    public Vec3 m_45693_() { return to; }
    public Block blockMode() { return block; }
    public Fluid fluidMode() { return fluid; }
    public CollisionContext collisionContext() { return collisionContext; }
    /** getBlockShape: the shape this context's block mode traces against. */
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        // In this stub every mode except OUTLINE gets the collision shape, whereas the game gives
        // VISUAL the visual shape.
        return block == Block.OUTLINE ? state.m_60651_(level, pos, collisionContext) : state.m_60742_(level, pos, collisionContext);
    }
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
