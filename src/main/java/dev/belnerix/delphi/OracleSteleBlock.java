/*
 * Implements the stele part of the sanctuary as a horizontally facing block with an OracleLinkBE
 * that ties it to a controller. On the server, using the stele has the bound controller read its
 * clues to the player, or reports "unbound" when no controller is linked. Scheduled block ticks,
 * queued by OracleSyncBE.onLoad, ask the bound controller to resync its visuals. Facing also turns
 * the shape and drives the rotation used by OracleSanctuaryLayout.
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
import net.minecraft.world.phys.shapes.VoxelShape;

public final class OracleSteleBlock extends OracleLargeMechanismBlock implements EntityBlock {
    public static final DirectionProperty FACING=BlockStateProperties.f_61374_;
    public OracleSteleBlock() { super(DelphiModule.mechanism());
        // Default state faces north until placement chooses a facing.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING,Direction.NORTH)); }
    @Override protected void m_7926_(StateDefinition.Builder<Block,BlockState> b) { b.m_61104_(FACING); }
    @Override public BlockState m_5573_(BlockPlaceContext c) {
        // Stores the opposite of the placement context's horizontal direction.
        return m_49966_().m_61124_(FACING,c.m_8125_().m_122424_()); }
    @Override public BlockState m_6843_(BlockState s, Rotation r) {
        return s.m_61124_(FACING,r.m_55954_(s.m_61143_(FACING))); }
    /**
     * A mirror is applied as the rotation it gives for the current facing.
     */
    @Override public BlockState m_6943_(BlockState s, Mirror m) { return m_6843_(s,m.m_54846_(s.m_61143_(FACING))); }
    @Override public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        // The base box spans 1 to 15 by 0 to 16 by 5 to 11; it is doubled by OracleDeviceSize and
        // then turned to the facing.
        return turn(OracleDeviceSize.doubled(m_49796_(1,0,5,15,16,11)),s.m_61143_(FACING)); }
    @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // An unbound link does nothing here.
        if (level.m_7702_(pos) instanceof OracleLinkBE link && link.controller() != null) link.controller().syncVisuals(); }
    @Override public BlockEntity m_142194_(BlockPos p, BlockState s) {
        return new OracleLinkBE(DelphiModule.STELE_BE.get(),p,s); }
    @Override public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl,
                                               InteractionHand h, BlockHitResult r) {
        // The client returns SUCCESS without acting; the server does the work and returns CONSUME.
        if (l.f_46443_) return InteractionResult.SUCCESS;
        if (l.m_7702_(p) instanceof OracleLinkBE link && link.controller() != null)
            link.controller().readClues(pl);
        else OracleControllerBE.say(pl, "unbound");
        return InteractionResult.CONSUME;
    }
}
