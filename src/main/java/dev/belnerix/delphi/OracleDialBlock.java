/*
 * Handles a rotatable puzzle dial with phase, sigil and glow states and a doubled shape. Using a
 * dial either hands the turn to its bound controller or, on a standalone dial, advances its sigil
 * locally. A scheduled tick then lets the controller resync visuals, or clears a standalone flash.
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

public final class OracleDialBlock extends OracleLargeMechanismBlock implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    private static final VoxelShape NORTH = OracleDeviceSize.doubled(Shapes.m_83124_(m_49796_(0,0,1,16,3,15), m_49796_(2,3,5,14,15,8), m_49796_(1,5,5,15,13,8)));
    /**
     * Light level comes from GLOW: 2 gives 5, 1 gives 3 and 0 gives 0. The default state is
     * north-facing at dawn with sigil 0 and no glow.
     */
    public OracleDialBlock() { super(DelphiModule.mechanism().m_60953_(s -> s.m_61143_(OracleStates.GLOW) == 2 ? 5 : s.m_61143_(OracleStates.GLOW) == 1 ? 3 : 0)); m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(OracleStates.PHASE, OracleStates.Phase.DAWN).m_61124_(OracleStates.SIGIL, 0).m_61124_(OracleStates.GLOW, 0)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(FACING, OracleStates.PHASE, OracleStates.SIGIL, OracleStates.GLOW); }
    /**
     * The dial faces opposite the player's horizontal direction, so its front points back at the
     * player who placed it.
     */
    @Override public BlockState m_5573_(BlockPlaceContext c) { return m_49966_().m_61124_(FACING, c.m_8125_().m_122424_()); }
    @Override public BlockState m_6843_(BlockState s, Rotation r) { return s.m_61124_(FACING, r.m_55954_(s.m_61143_(FACING))); }
    /**
     * Mirroring is done as a rotation taken from the mirrored facing, so only FACING changes.
     */
    @Override public BlockState m_6943_(BlockState s, Mirror m) { return m_6843_(s, m.m_54846_(s.m_61143_(FACING))); }
    @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return turn(NORTH, s.m_61143_(FACING)); }
    @Override public BlockEntity m_142194_(BlockPos p, BlockState s) { return new OracleDialBE(p, s); }
    @Override public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player player, InteractionHand h, BlockHitResult r) {
        // The client only reports success, and all state changes happen on the server.
        if (l.f_46443_) return InteractionResult.SUCCESS;
        if (l.m_7702_(p) instanceof OracleDialBE d) {
            var c = d.controller();
            if (c != null) c.turn(d, player);
            else if (d.controllerPos() == null && !d.hasSanctuaryLayout()) { int next = PuzzleLayout.next(d.order(), s.m_61143_(OracleStates.SIGIL)); l.m_7731_(p, s.m_61124_(OracleStates.SIGIL, next), 3); d.changed(); OracleFeedback.dial((ServerLevel)l, p, l.m_8055_(p)); OracleControllerBE.saySigil(player, next); }
            else OracleControllerBE.say(player, "unbound"); }
        return InteractionResult.CONSUME;
    }
    /**
     * This runs from the tick scheduled by OracleFeedback.dial. A linked controller redraws all
     * its visuals; otherwise a GLOW 1 flash is replaced with the computed glow.
     */
    @Override public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) {
        if (l.m_7702_(p) instanceof OracleDialBE link && link.controller() != null) link.controller().syncVisuals();
        else if (s.m_61143_(OracleStates.GLOW) == 1) { int glow = 0; if (l.m_7702_(p) instanceof OracleDialBE d && d.controller() != null) glow = d.controller().stableGlow(); l.m_7731_(p, s.m_61124_(OracleStates.GLOW, glow), 3); }
    }
}
