/*
 * Defines the pedestal: a block that faces a horizontal direction, gives off light according to
 * its REWARD state, and carries an OracleLinkBE. Its tick and use callbacks both go through that
 * link's validated controller, one to sync visuals and the other to claim the reward. A pedestal
 * without a valid binding only reports "unbound".
 */
package dev.belnerix.delphi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OraclePedestalBlock extends OracleProtectedBlock implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror becomes the rotation it causes on the current facing and is passed to the
        // rotate method, so both paths change FACING alone.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    /**
     * Three stacked boxes in sixteenths of a block: a base up to height 3, a column up to 10 and a
     * rim from 10 to 12. Each box is centred, so the shape needs no turn for FACING.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            m_49796_(1, 0, 1, 15, 3, 15),
            m_49796_(3, 3, 3, 13, 10, 13),
            m_49796_(1.5, 10, 1.5, 14.5, 12, 14.5));

    public OraclePedestalBlock() {
        // Light level is 6 while the reward is AVAILABLE and 0 in every other REWARD state.
        super(DelphiModule.mechanism()
                .m_60953_(state -> state.m_61143_(OracleStates.REWARD) == OracleStates.Reward.AVAILABLE ? 6 : 0));
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.SOUTH)
                .m_61124_(OracleStates.REWARD, OracleStates.Reward.SEALED));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, OracleStates.REWARD);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // controller() runs twice here and each call repeats the full lookup and validation;
        // syncVisuals runs only if the first call found a valid controller.
        if (level.m_7702_(pos) instanceof OracleLinkBE link && link.controller() != null) {
            link.controller().syncVisuals();
        }
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new OracleLinkBE(DelphiModule.PEDESTAL_BE.get(), pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When f_46443_ is set the click is accepted with no claim; all claiming happens on the
        // other side.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof OracleLinkBE link
                && link.controller() != null) {
            link.controller().claim(link, serverPlayer);
        } else {
            OracleControllerBE.say(player, "unbound");
        }
        return InteractionResult.CONSUME;
    }
}
