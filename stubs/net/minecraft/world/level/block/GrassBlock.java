// Stand-in for Minecraft's net.minecraft.world.level.block.GrassBlock: a grass block that bone meal grows short grass and flowers around.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class GrassBlock extends Block implements BonemealableBlock {
    public GrassBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client) { return level.m_8055_(pos.m_7494_()).m_60795_(); }

    @Override public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }

    /** 64 tries at a spot above the grass around, reaching farther (up to 4 blocks) as the tries go on: an empty spot on grass gets short grass, one in eight a flower. */
    @Override public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        for (int i = 0; i < 64; i++) {
            int reach = 1 + i / 16;
            BlockPos at = pos.m_7918_(random.m_188503_(2 * reach + 1) - reach, 1, random.m_188503_(2 * reach + 1) - reach);
            if (!level.m_8055_(at).m_60795_() || !level.m_8055_(at.m_7495_()).m_60713_(this)) continue;
            Block grown = random.m_188503_(8) != 0 ? Blocks.f_50034_ : random.m_188499_() ? Blocks.f_50111_ : Blocks.f_50112_;
            level.m_7731_(at, grown.m_49966_(), 3);
        }
    }
}
