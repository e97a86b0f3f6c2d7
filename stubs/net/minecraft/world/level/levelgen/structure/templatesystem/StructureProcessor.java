// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor: rewrites template blocks as a template is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public abstract class StructureProcessor {
    /** processBlock: the block to place (null drops it); raw is template-local, placed is in world coordinates. */
    @Nullable
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos offset, BlockPos pivot, StructureTemplate.StructureBlockInfo raw,
                                                       StructureTemplate.StructureBlockInfo placed, StructurePlaceSettings settings) {
        return placed;
    }
    protected abstract StructureProcessorType<?> m_6953_();
}
