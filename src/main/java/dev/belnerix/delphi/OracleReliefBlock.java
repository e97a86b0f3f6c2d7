/*
 * Defines a wall relief: a thin plate whose collision shape follows FACING through the shared turn
 * helper, and whose SIGIL value is shown to a player who uses it.
 */
package dev.belnerix.delphi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OracleReliefBlock extends OracleProtectedBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public OracleReliefBlock() {
        super(DelphiModule.mechanism());
        // New reliefs face NORTH with SIGIL 0; placement sets only FACING, so SIGIL keeps its
        // default there.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(OracleStates.SIGIL, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, OracleStates.SIGIL);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction face = context.m_43719_();
        // Placement is refused by returning null when the clicked face fails the axis check, or
        // when the block at wall fails the shape check below. Otherwise the relief takes the
        // clicked face as its FACING.
        if (!face.m_122434_().m_122479_()) return null;
        // wall is one step from the placement spot in the direction opposite to face.
        BlockPos wall = context.m_8083_().m_121945_(face.m_122424_());
        return context.m_43725_().m_8055_(wall)
                .m_60812_(context.m_43725_(), wall).m_83281_()
                ? null : m_49966_().m_61124_(FACING, face);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For NORTH the plate spans 1 to 15 across and up and 13 to 16 in depth, in sixteenths;
        // turn moves it for the other facings.
        return turn(m_49796_(1, 1, 13, 15, 15, 16), state.m_61143_(FACING));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the side where f_46443_ is false sends the sigil message, and the returned result
        // is picked from that same flag.
        if (!level.f_46443_) {
            OracleControllerBE.saySigil(player, state.m_61143_(OracleStates.SIGIL));
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
