/*
 * A block that starts a Talos encounter when a ServerPlayer uses it. The use handler asks
 * TalosEncounters to activate an encounter at the block's position, then sends the player a
 * message saying whether that worked.
 */
package dev.belnerix.talos;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class TalosControlBlock extends Block {
    public TalosControlBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(6.0f, 30.0f)
                .m_60918_(SoundType.f_154663_).m_60999_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Returns SUCCESS at once when f_46443_ is set, so activation runs only on the other
        // branch, where the level is cast to ServerLevel.
        if (level.f_46443_) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer serverPlayer) {
            // Only the presence of the result is tested: a present value picks the activated
            // message, and an empty one picks the unavailable message.
            var id = TalosEncounters.activateTalosEncounter((ServerLevel) level, pos, serverPlayer);
            serverPlayer.m_5661_(Component.m_237115_(
                            id.isPresent() ? "message.belnerix.talos.activated" :
                                    "message.belnerix.talos.unavailable"),
                    true);
            return InteractionResult.CONSUME;
        }

        // Players that are not ServerPlayer instances get PASS and trigger nothing.
        return InteractionResult.PASS;
    }
}
