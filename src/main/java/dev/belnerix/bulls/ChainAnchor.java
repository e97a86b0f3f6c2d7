/*
 * Makes a trial's anchor block: an unbreakable lit post. On the server, a right-click either drops
 * the chain the player already carries or hands them this anchor's chain through the trial
 * registered at this position.
 */
package dev.belnerix.bulls;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ChainAnchor extends Block {
    /**
     * A destroy time of -1 makes it unbreakable by mining, the huge resistance withstands
     * explosions, and every state emits light level 4.
     */
    public ChainAnchor() { super(BlockBehaviour.Properties.m_284310_().m_60913_(-1, 3_600_000).m_60955_().m_60953_(s -> 4)); }

    @Override public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        // Box coordinates are in sixteenths of a block, so the shape is 10/16 wide and 22/16 =
        // 1.375 blocks tall, rising above its own cell.
        return Block.m_49796_(3, 0, 3, 13, 22, 13);
    }

    @Override public InteractionResult m_6227_(BlockState s, Level level, BlockPos p, Player player,
                                               InteractionHand h, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return InteractionResult.PASS;
        BullTrials.Trial trial = BullTrials.get(sl).atAnchor(p);
        if (trial == null) return InteractionResult.PASS;
        // A player already carrying a chain drops it; otherwise they try to pick up this anchor's chain.
        if (ChainCarry.holding(player)) { ChainCarry.release(sp); return InteractionResult.CONSUME; }
        // Chain 0 is picked only when the click hits the trial's first anchor, and any other
        // matched anchor maps to chain 1. A refused pickup passes the click on.
        return trial.pickup(sp, trial.anchor(0).equals(p) ? 0 : 1) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }
}
