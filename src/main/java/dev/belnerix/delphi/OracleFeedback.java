/*
 * Plays the visual and sound feedback for dials, the tripod and the reward. Dial presses and
 * failed tripod attempts also set GLOW to 1 and schedule a block tick. That tick is how the block
 * later clears or resyncs the flash.
 */
package dev.belnerix.delphi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public final class OracleFeedback {
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(.88f, .71f, .39f), .7f);
    /**
     * The dust appears 0.6 blocks out from the centre along the dial's facing. The block tick
     * comes 8 ticks later.
     */
    public static void dial(ServerLevel l, BlockPos p, BlockState state) { l.m_7731_(p, state.m_61124_(OracleStates.GLOW, 1), 3); l.m_186460_(p, state.m_60734_(), 8); Direction d = state.m_61143_(OracleDialBlock.FACING); l.m_8767_(GOLD, p.m_123341_() + .5 + d.m_122429_() * .6, p.m_123342_() + 1.26, p.m_123343_() + .5 + d.m_122431_() * .6, 5, .09, .1, .09, 0); l.m_5594_(null, p, SoundEvents.f_12012_, SoundSource.BLOCKS, .22f, 1.35f); }
    /**
     * Only a failure sets the flash and schedules a tick, 10 ticks later. A success gives 14
     * particles instead of 4 and a different sound.
     */
    public static void tripod(ServerLevel l, BlockPos p, boolean success) { if (!success) { var s = l.m_8055_(p); l.m_7731_(p, s.m_61124_(OracleStates.GLOW, 1), 3); l.m_186460_(p, s.m_60734_(), 10); } l.m_8767_(GOLD, p.m_123341_() + .5, p.m_123342_() + 1.8, p.m_123343_() + .5, success ? 14 : 4, .25, .15, .25, 0); l.m_5594_(null, p, success ? SoundEvents.f_11700_ : SoundEvents.f_12446_, SoundSource.BLOCKS, .5f, success ? .65f : .65f); }
    public static void reward(ServerLevel l, BlockPos p) { l.m_8767_(GOLD, p.m_123341_() + .5, p.m_123342_() + .9, p.m_123343_() + .5, 16, .3, .15, .3, 0); l.m_5594_(null, p, SoundEvents.f_144052_, SoundSource.BLOCKS, .6f, 1.2f); }
    private OracleFeedback() {}
}
