// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement: a pool element that places one template.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
    protected final Either<ResourceLocation, StructureTemplate> f_210411_;

    public SinglePoolElement(Either<ResourceLocation, StructureTemplate> template) { this.f_210411_ = template; }

    private StructureTemplate getTemplate(StructureTemplateManager manager) { return f_210411_.map(manager::m_230359_, t -> t); }

    @Override public boolean m_213695_(StructureTemplateManager templates, WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                       BlockPos pos, BlockPos pivot, Rotation rotation, BoundingBox box, RandomSource random, boolean keepJigsaws) {
        // Only rotation and clip box are set here; Minecraft's element also adds its processor
        // list and, unless keepJigsaws is set, a jigsaw-replacing processor.
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(rotation).m_74381_(box);
        return getTemplate(templates).m_230328_(level, pos, pivot, settings, random, 18);
    }
    @Override public BoundingBox m_214015_(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        return getTemplate(templates).m_74633_(new StructurePlaceSettings().m_74379_(rotation), pos);
    }
}
