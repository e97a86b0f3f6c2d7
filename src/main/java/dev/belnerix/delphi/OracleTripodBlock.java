/*
 * A tripod-shaped block that faces a direction, glows, and is backed by an OracleControllerBE.
 * Using the block lets the controller check the player. The tick that receives a ServerLevel
 * either advances a solved controller's ritual or changes a GLOW of 1 to the controller's stable
 * value. GLOW sets the light level, and FACING is kept through placement, rotation and mirroring.
 */
package dev.belnerix.delphi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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

public final class OracleTripodBlock extends OracleLargeMechanismBlock implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror yields a Rotation from the current facing, so mirroring reuses the rotation
        // path above.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING comes from a direction taken from the placement context; everything else comes
        // from the default state, so GLOW starts at 0.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    /**
     * Five boxes in sixteenths are joined before OracleDeviceSize.doubled: a base 2 high, three
     * legs from height 2 to 11, and a top from 10 to 14 that overlaps the legs.
     */
    private static final VoxelShape SHAPE = OracleDeviceSize.doubled(Shapes.m_83124_(
            m_49796_(1, 0, 1, 15, 2, 15),
            m_49796_(3, 2, 3, 6, 11, 6),
            m_49796_(10, 2, 3, 13, 11, 6),
            m_49796_(6.5, 2, 10, 9.5, 11, 13),
            m_49796_(2, 10, 2, 14, 14, 14)));

    public OracleTripodBlock() {
        // Light level follows the glow stage: 2 -> 7, 1 -> 2, otherwise dark
        super(DelphiModule.mechanism().m_60953_(state -> state.m_61143_(OracleStates.GLOW) == 2 ? 7
                : state.m_61143_(OracleStates.GLOW) == 1 ? 2 : 0));
        // This default state uses both FACING and GLOW, so m_7926_ must register both.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH).m_61124_(OracleStates.GLOW, 0));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, OracleStates.GLOW);
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new OracleControllerBE(pos, state);
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The controller checks the player only when f_46443_ is false and an OracleControllerBE
        // sits at pos.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof OracleControllerBE controller) {
            controller.check(player);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!(level.m_7702_(pos) instanceof OracleControllerBE controller)) {
            return;
        }
        // A solved controller only advances its ritual and GLOW is left alone here. An unsolved
        // one at GLOW 1 takes stableGlow, so a value of 2 raises the light from 2 to 7.
        if (controller.solved()) {
            controller.advanceRitual();
        } else if (state.m_61143_(OracleStates.GLOW) == 1) {
            level.m_7731_(pos, state.m_61124_(OracleStates.GLOW, controller.stableGlow()), 3);
        }
    }
}
