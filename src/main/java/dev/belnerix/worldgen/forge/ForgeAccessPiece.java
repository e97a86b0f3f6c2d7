/*
 * Structure piece that carves a straight corridor outward from an entrance and, when top is
 * non-negative, a walled ladder shaft at the corridor's far end, using one wall block with air
 * inside. It can be built from explicit parameters or rebuilt from a tag, and m_183620_ writes the
 * same four keys that the tag constructor reads back. During placement it sets
 * TempleVegetation.PLACING to true and restores the earlier value in a finally block. Every block
 * goes through set, so each call only writes the part that falls inside the given clip box.
 */
package dev.belnerix.worldgen.forge;

import dev.belnerix.worldgen.hebe.HebeWorldgen;
import dev.belnerix.worldgen.hebe.TempleVegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** Access piece: a horizontal corridor and a ladder shaft leading to Hephaestus' forge. */
public final class ForgeAccessPiece extends StructurePiece {
	private final BlockPos entrance;
	private final Direction outward;
	private final int distance;
	private final int top;

	/**
	 * A negative top means the piece has a corridor only and no shaft or roof.
	 */
	public ForgeAccessPiece(final BlockPos entrance, final Direction outward, final int distance, final int top) {
		super(HebeWorldgen.FORGE_ACCESS.get(), 0, bounds(entrance, outward, distance, top));
		this.entrance = entrance;
		this.outward = outward;
		this.distance = distance;
		this.top = top;
	}

	public ForgeAccessPiece(final CompoundTag tag) {
		super(HebeWorldgen.FORGE_ACCESS.get(), tag);
		// These keys must match the ones written in m_183620_: the entrance as a packed long and
		// the direction as its index.
		entrance = BlockPos.m_122022_(tag.m_128454_("Entrance"));
		outward = Direction.m_122407_(tag.m_128451_("Outward"));
		distance = tag.m_128451_("Distance");
		top = tag.m_128451_("Top");
	}

	/**
	 * Pads the corridor's span by 2 on both horizontal axes, enough for its width and for the 5 ×
	 * 5 shaft. The box runs from the floor at y-1 up to the corridor ceiling or the shaft roof
	 * plus one. Example: start (0,10,0) facing east, length 6 and top 20 give x -2..8, y 9..22 and
	 * z -2..2.
	 */
	private static BoundingBox bounds(final BlockPos start, final Direction direction, final int length, final int top) {
		final BlockPos end = start.m_5484_(direction, length);
		return new BoundingBox(Math.min(start.m_123341_(), end.m_123341_()) - 2, start.m_123342_() - 1, Math.min(start.m_123343_(), end.m_123343_()) - 2,
				Math.max(start.m_123341_(), end.m_123341_()) + 2, Math.max(start.m_123342_() + 4, top + 2), Math.max(start.m_123343_(), end.m_123343_()) + 2);
	}

	@Override
	protected void m_183620_(final StructurePieceSerializationContext context, final CompoundTag tag) {
		tag.m_128356_("Entrance", entrance.m_121878_());
		tag.m_128405_("Outward", outward.m_122416_());
		tag.m_128405_("Distance", distance);
		tag.m_128405_("Top", top);
	}

	private static void set(final WorldGenLevel level, final BoundingBox clip, final BlockPos pos, final BlockState state) {
		// Flag 2 sends the change to clients without triggering neighbour updates.
		if (clip.m_71051_(pos)) level.m_7731_(pos, state, 2);
	}

	@Override
	public void m_213694_(final WorldGenLevel level, final StructureManager manager, final ChunkGenerator generator, final RandomSource random, final BoundingBox clip, final ChunkPos chunk, final BlockPos pivot) {
		// The earlier value is saved so that a placement nested inside another one hands the flag
		// back unchanged.
		final boolean previous = TempleVegetation.PLACING.get();
		TempleVegetation.PLACING.set(true);
		try {
			final BlockState wall = Blocks.f_152589_.m_49966_();
			final BlockState air = Blocks.f_50627_.m_49966_();
			// The corridor has distance+1 slices, each 5 wide and 6 tall. The outer ring (side ±2,
			// floor y-1, ceiling y4) is wall, leaving a 3 × 4 air core.
			for (int step = 0; step <= distance; step++)
				for (int side = -2; side <= 2; side++)
					for (int y = -1; y <= 4; y++) {
						final BlockPos pos = entrance.m_5484_(outward, step).m_5484_(outward.m_122427_(), side).m_6630_(y);
						set(level, clip, pos, Math.abs(side) != 2 && y != -1 && y != 4 ? air : wall);
					}
			if (top < 0) return;
			final BlockPos shaft = entrance.m_5484_(outward, distance);
			// Facing opposite to outward puts the ladder at depth 1 against the far wall at depth
			// 2.
			final BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, outward.m_122424_());
			// The shaft rises from corridor level to top. Its 5 × 5 ring is wall, except for a
			// three-wide, four-tall doorway on the corridor side that lines up with the corridor's
			// air core.
			for (int y = shaft.m_123342_(); y <= top; y++)
				for (int side = -2; side <= 2; side++)
					for (int depth = -2; depth <= 2; depth++) {
						final BlockPos pos = shaft.m_5484_(outward, depth).m_5484_(outward.m_122427_(), side).m_175288_(y);
						final boolean edge = Math.abs(side) == 2 || Math.abs(depth) == 2;
						final boolean door = depth == -2 && Math.abs(side) <= 1 && y < shaft.m_123342_() + 4;
						final BlockState state = edge && !door ? wall : depth == 1 && side == 0 ? ladder : air;
						set(level, clip, pos, state);
					}
			// The roof at top+1 writes only the ring and leaves the same three-wide gap on the
			// corridor side. The 3 × 3 interior is not written.
			for (int side = -2; side <= 2; side++)
				for (int depth = -2; depth <= 2; depth++)
					if (Math.abs(side) == 2 || Math.abs(depth) == 2)
						if (depth != -2 || Math.abs(side) > 1)
							set(level, clip, shaft.m_5484_(outward, depth).m_5484_(outward.m_122427_(), side).m_175288_(top + 1), wall);
		} finally {
			// Restored even if placement throws, so the flag never stays set after this piece.
			TempleVegetation.PLACING.set(previous);
		}
	}
}
