// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: read/write access to a level: blocks, ticks, events.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    /** setBlock with a neighbour-update recursion budget. */
    boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft);
    default boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_6933_(pos, state, flags, 512); }
    default boolean m_7471_(BlockPos pos, boolean drop) { return m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3); }
    boolean m_5776_();
    /** scheduleTick: the block's tick runs after the delay (in game ticks). */
    void m_186460_(BlockPos pos, net.minecraft.world.level.block.Block block, int delay);
    RandomSource m_213780_();
}
