/*
 * Places a rotated sanctuary template centred on an origin, then fills a round foundation under it
 * and initialises the altar block entity with the route plan. One constructor builds a new piece.
 * The other rebuilds it from a saved tag using the keys that m_183620_ writes. Placement does
 * nothing outside the Level.f_46428_ dimension.
 */
package dev.belnerix.pegasus.trial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Sanctuary template piece; only placed in the overworld. */
public final class PeirenePiece extends TemplateStructurePiece {
    private static final ResourceLocation TEMPLATE =
            new ResourceLocation("belnerix", "peirene/sanctuary");
    private final BlockPos origin;
    private final Rotation rotation;
    private final PeireneRoutes.Plan plan;

    public PeirenePiece(StructureTemplateManager manager, BlockPos origin, Rotation rotation,
                        PeireneRoutes.Plan plan) {
        super(PeireneWorldgen.PIECE, 0, manager, TEMPLATE, TEMPLATE.toString(), settings(rotation),
                origin.m_121955_(new BlockPos(-26, 0, -26).m_7954_(rotation)));
        this.origin = origin;
        this.rotation = rotation;
        this.plan = plan;
    }

    public PeirenePiece(StructureTemplateManager manager, CompoundTag tag) {
        // Settings are rebuilt from the stored rotation name, which must be a valid Rotation
        // constant.
        super(PeireneWorldgen.PIECE, tag, manager, id -> settings(Rotation.valueOf(tag.m_128461_("PeireneRotation"))));
        origin = BlockPos.m_122022_(tag.m_128454_("PeireneOrigin"));
        rotation = Rotation.valueOf(tag.m_128461_("PeireneRotation"));
        List<TrialRing> rings = new ArrayList<>();
        for (Tag t : tag.m_128437_("PeireneRings", 10)) rings.add(TrialRing.load((CompoundTag) t));
        // The plan is rebuilt with its rings in saved order, plus the stored variant and lift.
        plan = new PeireneRoutes.Plan(List.copyOf(rings), tag.m_128451_("PeireneVariant"), tag.m_128451_("PeireneLift"));
    }

    public static StructurePlaceSettings settings(Rotation r) {
        return new StructurePlaceSettings().m_74379_(r).m_74392_(true).m_163782_(false).m_74402_(true);
    }

    @Override protected void m_183620_(StructurePieceSerializationContext c, CompoundTag tag) {
        super.m_183620_(c, tag);
        tag.m_128356_("PeireneOrigin", origin.m_121878_());
        tag.m_128359_("PeireneRotation", rotation.name());
        tag.m_128405_("PeireneVariant", plan.variant());
        tag.m_128405_("PeireneLift", plan.lift());
        // Rings are saved in plan order, so the tag constructor restores the same list order.
        ListTag list = new ListTag(); plan.rings().forEach(ring -> list.add(ring.save()));
        tag.m_128365_("PeireneRings", list);
    }

    @Override public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                      RandomSource random, BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        if (!level.m_6018_().m_46472_().equals(Level.f_46428_)) return;
        super.m_213694_(level, structures, generator, random, clip, chunk, pivot);
        // Fill the foundation below the circular sanctuary floor down to solid ground.
        for (int x = Math.max(clip.m_162395_(), origin.m_123341_()-26); x <= Math.min(clip.m_162399_(), origin.m_123341_()+26); x++)
            for (int z = Math.max(clip.m_162398_(), origin.m_123343_()-26); z <= Math.min(clip.m_162401_(), origin.m_123343_()+26); z++) {
                // Skips columns beyond 25.6 blocks from the centre. For example, dx 20 and dz 16
                // give sqrt(656) ≈ 25.61, which is skipped, while dx 25 and dz 0 is kept.
                double dx=x-origin.m_123341_(), dz=z-origin.m_123343_(); if (Math.hypot(dx,dz) > 25.6) continue;
                // Fills at most 16 blocks down. It stops at the first block that passes the
                // m_280296_ check and holds no fluid. Depths 1 to 3 get f_50222_ and deeper blocks
                // get f_50069_.
                for (int k = 1; k <= 16; k++) {
                    BlockPos p = new BlockPos(x, origin.m_123342_()-k, z); BlockState s = level.m_8055_(p);
                    if (s.m_280296_() && s.m_60819_().m_76178_()) break;
                    level.m_7731_(p, (k < 4 ? Blocks.f_50222_ : Blocks.f_50069_).m_49966_(), 2);
                }
            }
        BlockPos altar = PeireneRoutes.altar(origin, rotation);
        // The altar is initialised only when it lies inside this call's clip, so just the chunk
        // that holds it does the work.
        if (clip.m_71051_(altar) && level.m_7702_(altar) instanceof PeireneModule.AltarEntity be)
            be.initialize(origin, rotation, plan);
    }
    /**
     * Data markers in the template are ignored.
     */
    @Override protected void m_213704_(String marker, BlockPos p, ServerLevelAccessor level, RandomSource random, BoundingBox clip) {}
}
