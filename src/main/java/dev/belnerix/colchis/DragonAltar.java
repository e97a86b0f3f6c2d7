/*
 * Defines a facing altar block that has a block entity and a model render shape. Its m_5940_ shape
 * is the box from 1,0,1 to 15,15,15. A main-hand use by a ServerPlayer passes the block position
 * to FieldController.altar. The returned result depends only on the level flag, not on whether
 * that call was made.
 */
package dev.belnerix.colchis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DragonAltar extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public DragonAltar() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(12, 1200).m_60955_());
        // NORTH is the default facing; FACING has to be added in m_7926_ before any state can
        // carry it.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(FACING); }
    /**
     * Rotation changes only the stored facing and leaves the rest of the state as it is.
     */
    @Override public BlockState m_6843_(BlockState s, Rotation r) { return s.m_61124_(FACING, r.m_55954_(s.m_61143_(FACING))); }
    @Override public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; }
    @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return Block.m_49796_(1, 0, 1, 15, 15, 15);
    }
    /**
     * Each placed altar gets its own DragonAltarEntity, which holds the field flags.
     */
    @Override public BlockEntity m_142194_(BlockPos p, BlockState s) { return new DragonAltarEntity(p, s); }
    @Override public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player player, InteractionHand h, BlockHitResult hit) {
        // Off-hand uses and players that are not ServerPlayer instances do not reach the field
        // controller.
        if (h == InteractionHand.MAIN_HAND && player instanceof ServerPlayer server) FieldController.altar(server, p);
        // The result comes from m_19078_ with the level's f_46443_ flag.
        return InteractionResult.m_19078_(l.f_46443_);
    }
}
