/*
 * Decides whether and where the forge structure generates in a chunk. m_214086_ runs its checks in
 * order: overworld and build depth, surface height, surface biome tag, template presence, enclosed
 * terrain, and a usable access route. It returns empty at the first check that fails. Only when
 * every check passes does it return a stub that adds three pieces: the chamber, the entrance
 * extension and the access corridor. The rotation comes from the context's random source, and
 * every template offset is rotated with it.
 */
package dev.belnerix.worldgen.forge;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Underground forge structure; generation yields no stub when any placement check fails. */
public final class ForgeChamberStructure extends Structure {
	public static final Codec<ForgeChamberStructure> CODEC = m_226607_(ForgeChamberStructure::new);
	public static final ResourceLocation ID = new ResourceLocation("belnerix", "hephaestus_forge_chamber");
	public static final TagKey<Biome> SURFACE_BIOMES = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("belnerix", "forge_chamber_surface"));
	public static final int CENTER_Y = -40;
	/**
	 * Works out to -51, the chamber's lowest layer, 11 blocks below its centre.
	 */
	public static final int ORIGIN_Y = CENTER_Y - 11;
	public static final int CAVE_SEARCH = 28;

	public ForgeChamberStructure(final StructureSettings settings) { super(settings); }

	@Override public StructureType<?> m_213658_() { return HebeWorldgen.FORGE_TYPE.get(); }

	@Override
	protected Optional<GenerationStub> m_214086_(final GenerationContext context) {
		// Requires the origin to sit at least 8 blocks above the minimum build height. With a
		// minimum of -64 the limit is -56 and -51 passes; with -56 it would be -48 and fail.
		if (!HebeWorldgen.isOverworld(context.f_226624_()) || ORIGIN_Y < context.f_226629_().m_141937_() + 8) return Optional.empty();
		final int x = context.f_226628_().m_151390_();
		final int z = context.f_226628_().m_151393_();
		final int surface = context.f_226622_().m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_());
		// Only surface heights from 68 to 220 inclusive are accepted.
		if (surface < 68 || surface > 220) return Optional.empty();
		// Biome lookups work in 4-block cells, so block coordinates are shifted right by 2; for
		// example x = 100 samples cell 25.
		if (!context.f_226623_().m_203407_(x >> 2, surface >> 2, z >> 2, context.f_226624_().m_224579_()).m_203656_(SURFACE_BIOMES)) return Optional.empty();

		final Rotation rotation = Rotation.m_221990_(context.f_226626_());
		final BlockPos center = new BlockPos(x, CENTER_Y, z);
		// Subtracting the rotated offset (23,11,19) places that template point on the centre; the
		// y result is -40 - 11 = ORIGIN_Y.
		final BlockPos origin = center.m_121996_(new BlockPos(23, 11, 19).m_7954_(rotation));
		// A missing chamber template stops generation here rather than producing a stub.
		if (context.f_226625_().m_230407_(ID).isEmpty()) return Optional.empty();
		final ForgeChamberTerrain terrain = new ForgeChamberTerrain(context);
		if (!terrain.enclosed(origin, rotation)) return Optional.empty();
		// The entrance lies at a fixed template offset, and outward is west turned by the same
		// rotation, so both follow the chamber's orientation.
		final BlockPos entrance = origin.m_121955_(new BlockPos(-14, 5, 19).m_7954_(rotation));
		final Direction outward = rotation.m_55954_(Direction.WEST);
		final ForgeChamberTerrain.Access access = terrain.access(entrance, outward);
		if (access == null) return Optional.empty();

		// Pieces are added in order: chamber, entrance extension at rotated offset (-13,0,14),
		// then the access corridor sized by the found access.
		return Optional.of(new GenerationStub(center, builder -> {
			builder.m_142679_(new ForgeChamberPiece(context.f_226625_(), origin, rotation, false));
			builder.m_142679_(new ForgeChamberPiece(context.f_226625_(), origin.m_121955_(new BlockPos(-13, 0, 14).m_7954_(rotation)), rotation, true));
			builder.m_142679_(new ForgeAccessPiece(entrance, outward, access.distance(), access.top()));
		}));
	}
}
