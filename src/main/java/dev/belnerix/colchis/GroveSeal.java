/*
 * Handles use of a seal block that cannot be broken by hand and gives light level 5. On the
 * server, a click first goes to CourtController.gate, then requires the player's second bull
 * trial, and on success clears every seal block of this type nearby; the client only returns the
 * side-dependent result.
 */
package dev.belnerix.colchis;

import dev.belnerix.bulls.BullTrials;
import dev.belnerix.colchis.court.CourtController;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Opens, together with nearby seal blocks, once the player has completed the second bull trial. */
public final class GroveSeal extends Block {
    public GroveSeal() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(-1.0F, 3_600_000.0F).m_60953_(s -> 5));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player user,
            InteractionHand hand, BlockHitResult hit) {
        if (user instanceof ServerPlayer player) {
            // A handled court gate consumes the click before the trial check runs.
            if (CourtController.gate(player, pos)) return InteractionResult.SUCCESS;
            if (!BullTrials.get(player.f_8924_.m_129783_()).secondComplete(user.m_20148_())) {
                FieldController.message(player, "seal_locked");
                return InteractionResult.m_19078_(level.f_46443_);
            }
            // Scans a 15 by 11 by 15 box centered on the clicked block (offsets -7 to 7
            // horizontally, -5 to 5 vertically) and replaces only blocks of this same type with
            // air, so adjacent seals open together.
            for (BlockPos open : BlockPos.m_121940_(pos.m_7918_(-7, -5, -7), pos.m_7918_(7, 5, 7))) {
                if (level.m_8055_(open).m_60713_(this)) level.m_7731_(open, Blocks.f_50016_.m_49966_(), 3);
            }
            FieldController.message(player, "seal_open");
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
