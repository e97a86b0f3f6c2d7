// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.ListPoolElement: a pool element made of several elements placed together.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class ListPoolElement extends StructurePoolElement {
    private final List<StructurePoolElement> elements;

    public ListPoolElement(List<StructurePoolElement> elements) { this.elements = elements; }

    @Override public boolean m_213695_(StructureTemplateManager templates, WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                       BlockPos pos, BlockPos pivot, Rotation rotation, BoundingBox box, RandomSource random, boolean keepJigsaws) {
        for (StructurePoolElement e : elements) if (!e.m_213695_(templates, level, structures, generator, pos, pivot, rotation, box, random, keepJigsaws)) return false;
        return true;
    }
    @Override public BoundingBox m_214015_(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        BoundingBox out = null;
        for (StructurePoolElement e : elements) out = out == null ? e.m_214015_(templates, pos, rotation) : out.m_162386_(e.m_214015_(templates, pos, rotation));
        // An empty list gives a one-block box at pos in this stub; Minecraft throws an
        // IllegalStateException when it cannot compute the box.
        return out == null ? new BoundingBox(pos) : out;
    }
}
