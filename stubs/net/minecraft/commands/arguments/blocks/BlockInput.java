// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockInput: a parsed block state with optional block entity data, placed by /setblock.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockInput {
    private final BlockState state;
    private final CompoundTag tag;

    public BlockInput(BlockState state, CompoundTag tag) {
        this.state = state;
        this.tag = tag;
    }

    public BlockState m_114669_() { return state; }

    /** Sets the state (with the given update flags), then loads the block entity data, if any, into the new block entity. */
    public boolean m_114670_(ServerLevel level, BlockPos pos, int flags) {
        if (!level.m_7731_(pos, state, flags)) return false;
        if (tag != null) {
            BlockEntity be = level.m_7702_(pos);
            if (be != null) {
                CompoundTag data = tag.m_6426_();
                data.m_128405_("x", pos.m_123341_());
                data.m_128405_("y", pos.m_123342_());
                data.m_128405_("z", pos.m_123343_());
                be.m_142466_(data);
                be.m_6596_();
            }
        }
        return true;
    }
}
