/*
 * Decides whether a marsh start fits a chunk and builds its pieces. It refuses the start unless
 * the overworld check passes, the chunk corner is at least 768 blocks from the encounter spawn and
 * clear of the listed structure sets, LernaLayout.terrain accepts the sampled ground, the corner's
 * biome passes, and every module template exists at its expected size. Only then does one stub add
 * a LernaPiece per module and a shore piece, all at one shared origin.
 */
package dev.belnerix.lerna;

import com.mojang.serialization.Codec;

import dev.belnerix.bronze.BronzeEncounters;
import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class LernaStructure extends Structure {

	public static final Codec<LernaStructure> CODEC = m_226607_(LernaStructure::new);

	public LernaStructure(StructureSettings settings) {
		super(settings);
	}

	@Override
	public StructureType<?> m_213658_() {
		return LernaWorldgen.TYPE;
	}

	@Override
	protected Optional<GenerationStub> m_214086_(GenerationContext context) {
		if (!HebeWorldgen.isOverworld(context.f_226624_())) {
			return Optional.empty();
		}
		int x = context.f_226628_().m_151390_();
		int z = context.f_226628_().m_151393_();
		// The water level is one below the generator's sea level. It is the Y of the origin and of
		// every biome probe in this method.
		int water = context.f_226622_().m_6337_() - 1;
		BlockPos spawn = BronzeEncounters.spawn(context.f_226624_());
		// Without a known spawn, or too close to it, nothing is placed.
		if (spawn == null || Math.hypot((double) x - spawn.m_123341_(), (double) z - spawn.m_123343_()) < 768) {
			return Optional.empty();
		}
		if (nearMajor(context)) {
			return Optional.empty();
		}
		// Ground is sampled on a 9 by 9 grid every 16 blocks from -64 to +64, with dz varying
		// fastest, so index = (dx + 64) / 16 * 9 + (dz + 64) / 16. For example, dx = -64 with dz =
		// +64 lands at 8. Each value is one below the ocean-floor heightmap result.
		int[] ground = new int[9 * 9];
		int index = 0;
		for (int dx = -64; dx <= 64; dx += 16) {
			for (int dz = -64; dz <= 64; dz += 16) {
				ground[index++] = context.f_226622_().m_214096_(
						x + dx,
						z + dz,
						Heightmap.Types.OCEAN_FLOOR_WG,
						context.f_226629_(),
						context.f_226624_()) - 1;
			}
		}
		// wet counts, from 0 to 9, how many of nine points spread ±40 in x and ±36 in z pass the
		// biome test at water level. Coordinates shift right by 2 because biome lookups work in
		// 4-block cells.
		int wet = 0;
		for (int dx : new int[] { -40, 0, 40 }) {
			for (int dz : new int[] { -36, 0, 36 }) {
				if (context.f_226630_().test(context.f_226623_().m_203407_(
						x + dx >> 2,
						water >> 2,
						z + dz >> 2,
						context.f_226624_().m_224579_()))) {
					wet++;
				}
			}
		}
		if (!LernaLayout.terrain(
				water,
				context.f_226629_().m_141937_(),
				context.f_226629_().m_151558_(),
				ground,
				wet)) {
			return Optional.empty();
		}
		if (!context.f_226630_().test(context.f_226623_().m_203407_(
				x >> 2,
				water >> 2,
				z >> 2,
				context.f_226624_().m_224579_()))) {
			return Optional.empty();
		}
		// Each module's template must exist and measure exactly its module width, 44 high and its
		// module depth. A single missing or resized template cancels the whole start, so pieces
		// are only built against these sizes.
		for (LernaLayout.Module module : LernaLayout.MODULES) {
			Optional<StructureTemplate> template = context.f_226625_()
					.m_230407_(LernaWorldgen.template(module));
			if (template.isEmpty()
					|| template.get().m_163801_().m_123341_() != module.width()
					|| template.get().m_163801_().m_123342_() != 44
					|| template.get().m_163801_().m_123343_() != module.depth()) {
				return Optional.empty();
			}
		}
		BlockPos origin = new BlockPos(x, water, z);
		return Optional.of(new GenerationStub(origin, builder -> {
			for (int part = 0; part < LernaLayout.MODULES.size(); part++) {
				builder.m_142679_(new LernaPiece(context.f_226625_(), origin, part));
			}
			builder.m_142679_(new LernaShorePiece(origin));
		}));
	}

	// True when one of these structure sets may place a start within 10 chunks in a biome it accepts.
	private static boolean nearMajor(GenerationContext context) {
		Registry<StructureSet> sets = context.f_226621_().m_175515_(Registries.f_256998_);
		for (String id : List.of(
				"belnerix:bronze_prison",
				"belnerix:hephaestus_forge_chamber",
				"belnerix:koronai_central_square",
				"belnerix:sleeping_wood_court",
				"belnerix:orpheus_passage",
				"minecraft:villages",
				"minecraft:swamp_huts",
				"minecraft:pillager_outposts",
				"minecraft:jungle_temples",
				"minecraft:woodland_mansions")) {
			StructureSet set = sets.m_7745_(new ResourceLocation(id));
			if (set == null || !(set.f_210004_() instanceof RandomSpreadStructurePlacement spread)) {
				continue;
			}
			// Offsetting by one spacing steps into the neighbouring placement cells, so the 3 by 3
			// loop covers the candidate starts around this chunk. With spacing 34 and chunk x 100
			// it probes x 66, 100 and 134, and each candidate is then judged per axis against the
			// 10-chunk limit.
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					ChunkPos at = spread.m_227008_(
							context.f_226627_(),
							context.f_226628_().f_45578_ + dx * spread.m_205003_(),
							context.f_226628_().f_45579_ + dz * spread.m_205003_());
					if (Math.abs(at.f_45578_ - context.f_226628_().f_45578_) > 10
							|| Math.abs(at.f_45579_ - context.f_226628_().f_45579_) > 10) {
						continue;
					}
					Holder<Biome> biome = context.f_226623_()
							.m_203407_(
									at.m_151390_() >> 2,
									context.f_226622_().m_6337_() - 1 >> 2,
									at.m_151393_() >> 2,
									context.f_226624_().m_224579_());
					if (set.f_210003_().stream().anyMatch(entry -> entry.f_210026_().m_203334_()
							.m_226559_().m_203333_(biome))) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
