// Stand-in for Forge's net.minecraftforge.common.util.BlockSnapshot: a block state (and block entity NBT) recorded at a position, restorable.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final int flag;
    private final BlockState block;
    private final CompoundTag nbt;

    public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state, CompoundTag nbt, int flag) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.block = state;
        this.flag = flag;
        this.nbt = nbt;
    }

    /** Records what is at pos now. */
    public static BlockSnapshot create(LevelAccessor level, BlockPos pos, int flag) {
        BlockEntity be = level.m_7702_(pos);
        return new BlockSnapshot(level, pos, level.m_8055_(pos), be == null ? null : be.m_187480_(), flag);
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public int getFlag() { return flag; }

    /** The state recorded in this snapshot. */
    public BlockState getReplacedBlock() { return block; }

    /** The state at the position now. */
    public BlockState getCurrentBlock() { return level.m_8055_(pos); }

    /** Puts the recorded state (and block entity data) back; true when done. */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        if (getCurrentBlock() != block && !force) return false;
        level.m_7731_(pos, block, notifyNeighbors ? 3 : 2);
        if (nbt != null) {
            BlockEntity be = level.m_7702_(pos);
            if (be != null) be.m_142466_(nbt);
        }
        return true;
    }
}
