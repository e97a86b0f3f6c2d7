/*
 * Pillar-style block that takes its axis from the clicked face and also stores a shape (straight,
 * corner, end or cross) and a facing. Rotation and mirroring go through InlayTransforms.apply,
 * using code 0–3 for the quarter turns and 4 or 5 for the two mirrors. On use, an empty-handed
 * player who passes m_36326_ cycles the shape, or the facing when m_6144_ holds.
 */
package dev.belnerix.underworld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class UnderworldInlayBlock extends RotatedPillarBlock {
    public static final EnumProperty<InlayShape> SHAPE = EnumProperty.m_61587_("shape", InlayShape.class);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public enum InlayShape implements StringRepresentable {
        STRAIGHT("straight"),
        CORNER("corner"),
        END("end"),
        CROSS("cross");

        private final String name;

        InlayShape(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }

        public InlayShape next() {
            // Steps through the values in declaration order and wraps around, so CROSS goes back
            // to STRAIGHT.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    public UnderworldInlayBlock() {
        super(UnderworldRegistry.stone());
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_55923_, Direction.Axis.Y)
                .m_61124_(SHAPE, InlayShape.STRAIGHT)
                .m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_55923_, SHAPE, FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Only the axis comes from the clicked face; shape and facing keep their defaults,
        // STRAIGHT and NORTH.
        return m_49966_().m_61124_(f_55923_, context.m_43719_().m_122434_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // The code is 1 for a clockwise quarter turn, 2 for a half turn, 3 for a counterclockwise
        // quarter turn and 0 otherwise; InlayTransforms decides what each code changes.
        return InlayTransforms.apply(state, switch (rotation) {
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
            default -> 0;
        });
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        // FRONT_BACK is sent as 4 and LEFT_RIGHT as 5.
        return InlayTransforms.apply(state, mirror == Mirror.FRONT_BACK ? 4 : 5);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // PASS is returned when the hand holds an item or the player fails m_36326_, so the click
        // is not consumed.
        if (!player.m_36326_() || !player.m_21120_(hand).m_41619_()) {
            return InteractionResult.PASS;
        }
        // Only the server writes the new state, with flag 3. Both sides return m_19078_ with the
        // client flag.
        if (!level.f_46443_) {
            BlockState next;
            if (player.m_6144_()) {
                // m_122427_ steps the facing and the shape is kept.
                next = state.m_61124_(FACING, state.m_61143_(FACING).m_122427_());
            } else {
                next = state.m_61124_(SHAPE, state.m_61143_(SHAPE).next());
            }
            level.m_7731_(pos, next, 3);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
