/*
 * Places the fortress template as a single structure piece, then packs filler blocks under its
 * footprint so the building does not float. New pieces take an origin and a rotation. Saved pieces
 * are rebuilt from their tag, which stores the rotation under "FortressRotation", so both paths
 * produce the same placement settings. The bounding box is stretched five blocks down when the
 * piece is built and again after each placement, so the filler columns fall inside it.
 */
package dev.belnerix.fortress;

import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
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

public final class FortressPiece extends TemplateStructurePiece {
	public FortressPiece(StructureTemplateManager templates, BlockPos origin, Rotation rotation) {
		super(FortressWorldgen.PIECE, 0, templates, FortressWorldgen.ID, FortressWorldgen.ID.toString(),
			settings(rotation), origin);
		expand();
	}

	public FortressPiece(StructureTemplateManager templates, CompoundTag tag) {
		// The settings are rebuilt from the rotation that the save override below writes, so this
		// constructor relies on that key being present in the tag.
		super(FortressWorldgen.PIECE, tag, templates,
			id -> settings(Rotation.valueOf(tag.m_128461_("FortressRotation"))));
		expand();
	}

	/**
	 * Both constructors share these settings, so changing a flag here affects new and reloaded
	 * pieces alike.
	 */
	public static StructurePlaceSettings settings(Rotation rotation) {
		return new StructurePlaceSettings().m_74379_(rotation).m_74392_(true)
			.m_163782_(false).m_74402_(true);
	}

	// Extends the template's box five blocks down so the foundation fill below stays inside it.
	private void expand() {
		BoundingBox raw = f_73656_.m_74633_(f_73657_, f_73658_);
		f_73383_ = new BoundingBox(raw.m_162395_(), raw.m_162396_() - 5, raw.m_162398_(), raw.m_162399_(),
			raw.m_162400_(), raw.m_162401_());
	}

	@Override
	protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
		super.m_183620_(context, tag);
		tag.m_128359_("FortressRotation", f_73657_.m_74404_().name());
	}

	@Override
	public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
		RandomSource random, BoundingBox chunk, ChunkPos piece, BlockPos origin) {
		// The flag's earlier value is saved and then restored in finally, so it is put back even
		// when placement throws.
		boolean prior = TempleVegetation.PLACING.get();
		TempleVegetation.PLACING.set(true);
		try {
			super.m_213694_(level, structures, generator, random, chunk, piece, origin);
		} finally {
			TempleVegetation.PLACING.set(prior);
			// Reapplies the five-block downward extension to the box after the template has been
			// placed.
			expand();
		}
		// Fill up to five blocks below the footprint until solid, fluid-free ground is reached.
		for (int x = 0; x < FortressRules.SIZE; x++) {
			for (int z = 0; z < FortressRules.SIZE; z++) {
				for (int y = 1; y <= 5; y++) {
					// Each offset (x, -y, z) is turned by the piece's rotation and added to the
					// template origin. So y = 1 is the block just under that column of the rotated
					// footprint.
					BlockPos pos = f_73658_.m_121955_(new BlockPos(x, -y, z).m_7954_(f_73657_.m_74404_()));
					// A column stops at its first position outside the chunk box being generated,
					// so no block is written beyond that box.
					if (!chunk.m_71051_(pos)) {
						break;
					}
					BlockState state = level.m_8055_(pos);
					if (state.m_280296_() && state.m_60819_().m_76178_() || level.m_7702_(pos) != null) {
						break;
					}
					level.m_7731_(pos, Blocks.f_50334_.m_49966_(), 2);
				}
			}
		}
	}

	@Override
	protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random,
		BoundingBox chunk) {
	}
}
