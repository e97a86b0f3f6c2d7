// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk: a chunk still being generated or just read from disk.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ProtoChunk extends ChunkAccess {
    private ChunkStatus status = ChunkStatus.f_62314_;
    public ProtoChunk(ChunkPos pos, LevelHeightAccessor height) { super(pos, height); }
    @Override @Nullable public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) {
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        return f_187612_[m_151564_(pos.m_123342_())].m_62986_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), state);
    }
    /**
     * Always null: this stub stores no block entities, while Minecraft's ProtoChunk returns the
     * one kept at the position.
     */
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return null; }
    @Override public ChunkStatus m_6415_() { return status; }
    @Override public java.util.Set<BlockPos> m_5928_() { return java.util.Set.of(); }
}
