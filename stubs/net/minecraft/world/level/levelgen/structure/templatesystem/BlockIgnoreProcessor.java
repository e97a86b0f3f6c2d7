// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor: a processor that skips given blocks of a template.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockIgnoreProcessor extends StructureProcessor {
    public static final BlockIgnoreProcessor f_74046_ = new BlockIgnoreProcessor(List.of(Blocks.f_50677_)); // STRUCTURE_BLOCK
    private final List<Block> toIgnore;
    public BlockIgnoreProcessor(List<Block> toIgnore) { this.toIgnore = List.copyOf(toIgnore); }
    @Override @Nullable
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos offset, BlockPos pivot, StructureTemplate.StructureBlockInfo raw,
                                                       StructureTemplate.StructureBlockInfo placed, StructurePlaceSettings settings) {
        return toIgnore.contains(placed.f_74676_().m_60734_()) ? null : placed;
    }
    /**
     * Gives a type whose codec is null, unlike Minecraft, which returns the registered
     * block-ignore processor type.
     */
    @Override protected StructureProcessorType<?> m_6953_() { return () -> null; }
}
