// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a live chunk of a level: setBlockState runs the block hooks and keeps block entities.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    final Level f_62776_;
    /** Host: in its level (set once it has loaded, cleared as it unloads), and the game time it was last asked for. */
    public boolean loaded;
    public long lastAccess;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.f_62776_ = level;
    }

    public Level m_62953_() { return f_62776_; }
    @Override public ChunkStatus m_6415_() { return ChunkStatus.f_62326_; }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return f_62776_.m_7702_(pos); }
    @Override public java.util.Set<BlockPos> m_5928_() {
        java.util.Set<BlockPos> out = new java.util.HashSet<>();
        for (BlockEntity be : f_62776_.blockEntities()) if ((be.m_58899_().m_123341_() >> 4) == f_187604_.f_45578_ && (be.m_58899_().m_123343_() >> 4) == f_187604_.f_45579_) out.add(be.m_58899_());
        return out;
    }

    /** setBlockState: the previous state, or null when nothing changed. Calls onRemove/onPlace and keeps block entities in step. */
    @Override @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) {
        if (m_151570_(pos)) return null;
        LevelChunkSection section = f_187612_[m_151564_(pos.m_123342_())];
        BlockState old = section.m_62986_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), state);
        if (old == state) return null;
        Block now = state.m_60734_();
        boolean blockChanged = !old.m_60713_(now);
        boolean hadEntity = old.m_155947_();
        if (!f_62776_.f_46443_) old.m_60753_(f_62776_, pos, state, moving);
        else if (blockChanged && hadEntity) f_62776_.m_46747_(pos);
        if (!section.m_62982_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_60713_(now)) return null;
        if (!f_62776_.f_46443_) state.m_60696_(f_62776_, pos, old, moving);
        if (state.m_155947_()) {
            BlockEntity be = f_62776_.m_7702_(pos);
            if (be == null || !be.m_58903_().m_155262_(state)) {
                if (now instanceof EntityBlock eb) {
                    BlockEntity made = eb.m_142194_(pos.m_7949_(), state);
                    if (made != null) f_62776_.m_151523_(made);
                }
            } else {
                be.m_155250_(state);
            }
        }
        m_8092_(true);
        return old;
    }
}
