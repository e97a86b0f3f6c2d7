/*
 * Small lamp that cycles through off, dim and lit, with its light level read from the current
 * stage. On use, an empty-handed player who passes m_36326_ advances the stage; the server writes
 * it, and the cycle wraps from LIT back to OFF. Its shape is a fixed union of five boxes, and
 * m_7952_ returns an empty shape.
 */
package dev.belnerix.underworld;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class UnderworldLampBlock extends Block {
    public enum LampState implements StringRepresentable {
        /**
         * light is the level each stage emits: 0, 4 and 11.
         */
        OFF("off", 0),
        DIM("dim", 4),
        LIT("lit", 11);

        private final String name;
        public final int light;

        LampState(String name, int light) {
            this.name = name;
            this.light = light;
        }

        @Override
        public String m_7912_() {
            return name;
        }

        public LampState next() {
            // Wraps around, so LIT goes back to OFF.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    public static final EnumProperty<LampState> STATE = EnumProperty.m_61587_("state", LampState.class);

    /**
     * Box coordinates are in sixteenths of a block: a base, a body, a wider top band and two thin
     * side pieces near x 1 and x 15. The union is built once.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(3.76, 0, 3.76, 12.24, 2.2, 12.24),
            Block.m_49796_(3.2, 2.2, 3.2, 12.8, 6.88, 12.8),
            Block.m_49796_(1.328, 6.88, 1.328, 14.672, 9.44, 14.672),
            Block.m_49796_(0.73, 7.44, 7.75, 2.95, 9.86, 8.25),
            Block.m_49796_(13.05, 7.44, 7.75, 15.27, 9.86, 8.25)
    ).m_83296_();

    public UnderworldLampBlock() {
        super(UnderworldRegistry.stone().m_60955_()
                .m_60953_(s -> s.m_61143_(STATE).light)
                .m_60960_((s, w, p) -> false)
                .m_60971_((s, w, p) -> false));
        m_49959_(f_49792_.m_61090_().m_61124_(STATE, LampState.OFF));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(STATE);
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_7952_(BlockState s, BlockGetter l, BlockPos p) {
        return Shapes.m_83040_();
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // PASS is returned when the hand holds an item or the player fails m_36326_, so the click
        // is not consumed.
        if (!player.m_36326_() || !player.m_21120_(hand).m_41619_()) {
            return InteractionResult.PASS;
        }
        if (!level.f_46443_) {
            // Only the server sets the next stage, with flag 3; the client returns the
            // side-specific result from m_19078_.
            level.m_7731_(pos, state.m_61124_(STATE, state.m_61143_(STATE).next()), 3);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
