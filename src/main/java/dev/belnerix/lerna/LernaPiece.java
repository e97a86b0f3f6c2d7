/*
 * One template module of the marsh, placed at its module's offset with its base 16 blocks below
 * the origin. Both constructors keep the marsh origin so the piece can be tied back to its site.
 * The generation constructor takes the origin from the start position, and the loading one takes
 * it from the LernaOrigin value written by the save override. Placement runs with
 * TempleVegetation.PLACING set and restores its prior value afterwards.
 */
package dev.belnerix.lerna;

import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class LernaPiece extends TemplateStructurePiece {
    /**
     * Marsh origin shared by every module of one site; LernaEncounters registers sites from it.
     */
    public final BlockPos origin;

    /**
     * The module argument indexes MODULES and is also passed as the second super argument.
     */
    public LernaPiece(StructureTemplateManager manager, BlockPos start, int module) {
        super(
            LernaWorldgen.PIECE, module, manager, LernaWorldgen.template(LernaLayout.MODULES.get(module)),
            LernaWorldgen.template(LernaLayout.MODULES.get(module)).toString(), settings(),
            start.m_7918_(LernaLayout.MODULES.get(module).x(), -16, LernaLayout.MODULES.get(module).z())
        );
        origin = start.m_7949_();
    }

    public LernaPiece(StructureTemplateManager manager, CompoundTag tag) {
        // Settings are rebuilt from settings(), so loading applies the same values as generation.
        super(LernaWorldgen.PIECE, tag, manager, identifier -> settings());
        origin = BlockPos.m_122022_(tag.m_128454_("LernaOrigin"));
    }

    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings()
            .m_74379_(Rotation.NONE)
            .m_74392_(true)
            .m_163782_(false)
            .m_74402_(true)
            .m_74383_(BlockIgnoreProcessor.f_74046_);
    }

    @Override
    protected void m_183620_(
        StructurePieceSerializationContext context,
        CompoundTag tag
    ) {
        super.m_183620_(context, tag);
        tag.m_128356_("LernaOrigin", origin.m_121878_());
    }

    @Override
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level,
        RandomSource random, BoundingBox box) {
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
        RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        // Restoring the previous value in finally keeps an outer placement's flag intact when
        // placements nest or one throws.
        boolean previous = TempleVegetation.PLACING.get();
        TempleVegetation.PLACING.set(true);
        try {
            super.m_213694_(level, manager, generator, random, box, chunk, pivot);
        } finally {
            TempleVegetation.PLACING.set(previous);
        }
    }
}
