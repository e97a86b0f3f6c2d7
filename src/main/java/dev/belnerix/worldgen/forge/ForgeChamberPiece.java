/*
 * Template-based piece that places either the forge chamber or its entrance extension, chosen by a
 * boolean. Both placement and reload build their settings through settings(rotation). The rotation
 * is saved under "ForgeRotation" and read back by the tag constructor, so a reloaded piece rotates
 * the same way. Placement runs with TempleVegetation.PLACING set to true and restores the earlier
 * value afterwards. Data markers in the templates are ignored.
 */
package dev.belnerix.worldgen.forge;

import dev.belnerix.worldgen.hebe.HebeWorldgen;
import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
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

/** Template piece for the Hephaestus forge chamber and its entrance extension. */
public final class ForgeChamberPiece extends TemplateStructurePiece {

	public ForgeChamberPiece(final StructureTemplateManager manager, final BlockPos origin, final Rotation rotation, final boolean entrance) {
		// The same boolean picks both the template location and the name string stored with the
		// piece, so the two always agree.
		super(HebeWorldgen.FORGE_PIECE.get(), 0, manager, new ResourceLocation("belnerix",
				entrance ? "entrance_extension" : "hephaestus_forge_chamber"),
				entrance ? "belnerix:entrance_extension" : "belnerix:hephaestus_forge_chamber", settings(rotation), origin);
	}

	public ForgeChamberPiece(final StructureTemplateManager manager, final CompoundTag tag) {
		// Reads the rotation name written by m_183620_. Rotation.valueOf throws if the stored text
		// is not an enum constant name.
		super(HebeWorldgen.FORGE_PIECE.get(), tag, manager, id -> settings(Rotation.valueOf(tag.m_128461_("ForgeRotation"))));
	}

	/**
	 * Builds new settings on each call, and both constructors use it so that a saved piece places
	 * with the same options it was created with.
	 */
	public static StructurePlaceSettings settings(final Rotation rotation) {
		return new StructurePlaceSettings().m_74379_(rotation).m_74392_(true).m_163782_(false).m_74402_(true)
				.m_74383_(BlockIgnoreProcessor.f_74046_);
	}

	@Override
	public void m_213694_(final WorldGenLevel level, final StructureManager manager, final ChunkGenerator generator, final RandomSource random, final BoundingBox box, final ChunkPos chunk, final BlockPos pivot) {
		// Keeps the caller's flag value so nested placement restores it correctly.
		final boolean previous = TempleVegetation.PLACING.get();
		TempleVegetation.PLACING.set(true);
		try {
			super.m_213694_(level, manager, generator, random, box, chunk, pivot);
		} finally {
			TempleVegetation.PLACING.set(previous);
		}
	}

	@Override
	protected void m_183620_(final StructurePieceSerializationContext context, final CompoundTag tag) {
		super.m_183620_(context, tag);
		// Saves the enum name of the rotation from the current place settings, which the tag
		// constructor needs to rebuild them.
		tag.m_128359_("ForgeRotation", f_73657_.m_74404_().name());
	}

	@Override
	protected void m_213704_(final String marker, final BlockPos pos, final ServerLevelAccessor level, final RandomSource random, final BoundingBox box) {}
}
