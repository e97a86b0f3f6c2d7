// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: a bed; used at night, the player lies down in it until morning; by day it says so and takes the click.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class BedBlock extends HorizontalDirectionalBlock {
    public BedBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        long phase = Math.floorMod(level.m_46468_(), 24000L);
        if (level.f_46443_ || player.m_5803_()) return InteractionResult.PASS;
        if (phase < 12542L || phase >= 23460L) player.m_5661_(net.minecraft.network.chat.Component.m_237115_("block.minecraft.bed.no_sleep"), true); // only at night
        else player.sleepIn(pos);
        return InteractionResult.SUCCESS;
    }
}
