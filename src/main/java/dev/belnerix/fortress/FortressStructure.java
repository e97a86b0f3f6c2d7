/*
 * Decides where a fortress may start. The site must be in the overworld, the template must load
 * with the expected width, and the ground around the chunk must be flat enough. The biome must be
 * one the structure accepts, and the site must be away from nearby starts of six other structure
 * sets in matching biomes. Any failed check returns an empty result; a passing site yields one
 * piece with a random rotation, centred on the median ground height.
 */
package dev.belnerix.fortress;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class FortressStructure extends Structure {
	public static final Codec<FortressStructure> CODEC = m_226607_(FortressStructure::new);

	public FortressStructure(StructureSettings settings) {
		super(settings);
	}

	@Override
	public StructureType<?> m_213658_() {
		return FortressWorldgen.TYPE;
	}

	@Override
	protected Optional<GenerationStub> m_214086_(GenerationContext context) {
		if (!HebeWorldgen.isOverworld(context.f_226624_())) {
			return Optional.empty();
		}
		Optional<StructureTemplate> template = context.f_226625_().m_230407_(FortressWorldgen.ID);
		// The first size component must equal SIZE (45), because the filler loop and the centre
		// offset both assume that width.
		if (template.isEmpty() || template.get().m_163801_().m_123341_() != FortressRules.SIZE) {
			return Optional.empty();
		}
		int x = context.f_226628_().m_151390_();
		int z = context.f_226628_().m_151393_();
		ArrayList<Integer> samples = new ArrayList<>();
		// Samples a 7 by 7 grid every 8 blocks from -24 to 24, covering 49 points. Each sample is
		// taken one block below the heightmap value.
		for (int sx = -24; sx <= 24; sx += 8) {
			for (int sz = -24; sz <= 24; sz += 8) {
				samples.add(context.f_226622_().m_214096_(
					x + sx, z + sz, Heightmap.Types.OCEAN_FLOOR_WG,
					context.f_226629_(), context.f_226624_()) - 1);
			}
		}
		Collections.sort(samples);
		int floor = samples.get(0);
		int top = samples.get(samples.size() - 1);
		// With 49 sorted samples, index 24 is the true median.
		int median = samples.get(samples.size() / 2);
		// Rejects uneven ground. For example, floor 64, median 70 and top 73 pass, but median 71
		// fails because it sits 7 above the floor.
		if (floor < context.f_226622_().m_6337_() || top - floor > 10 || top - median > 6
			|| median - floor > 6 || median + 24 + 3 >= context.f_226629_().m_151558_()) {
			return Optional.empty();
		}
		// The biome test uses quart coordinates (block >> 2) at the median height.
		if (!context.f_226630_().test(context.f_226623_().m_203407_(
			x >> 2, median >> 2, z >> 2, context.f_226624_().m_224579_()))) {
			return Optional.empty();
		}
		// Keep clear of nearby sites of the other structure sets whose biomes match.
		Registry<StructureSet> sets = context.f_226621_().m_175515_(Registries.f_256998_);
		for (String id : List.of("bronze_prison", "lerna_marsh", "sleeping_wood_court",
			"koronai_central_square", "hephaestus_forge_chamber", "delphi_oracle_sanctuary")) {
			StructureSet set = sets.m_7745_(new ResourceLocation("belnerix", id));
			if (set == null || !(set.f_210004_() instanceof RandomSpreadStructurePlacement placement)) {
				continue;
			}
			// Checks the 3 by 3 neighbouring placement cells, one spacing apart. A candidate start
			// only counts if it lies within 6 chunks on both axes.
			for (int sx = -1; sx <= 1; sx++) {
				for (int sz = -1; sz <= 1; sz++) {
					ChunkPos candidate = placement.m_227008_(context.f_226627_(),
						context.f_226628_().f_45578_ + sx * placement.m_205003_(),
						context.f_226628_().f_45579_ + sz * placement.m_205003_());
					if (Math.abs(candidate.f_45578_ - context.f_226628_().f_45578_) > 6
						|| Math.abs(candidate.f_45579_ - context.f_226628_().f_45579_) > 6) {
						continue;
					}
					Holder<Biome> biome = context.f_226623_().m_203407_(
						candidate.m_151390_() >> 2, median >> 2, candidate.m_151393_() >> 2,
						context.f_226624_().m_224579_());
					// A candidate blocks this site only if its biome is allowed by some structure
					// in that set.
					if (set.f_210003_().stream()
						.anyMatch(entry -> entry.f_210026_().m_203334_().m_226559_().m_203333_(biome))) {
						return Optional.empty();
					}
				}
			}
		}
		Rotation rotation = Rotation.values()[context.f_226626_().m_188503_(Rotation.values().length)];
		BlockPos center = new BlockPos(x, median + 3, z);
		// Subtracting the rotated (22, 6, 22) puts the template's middle column on the centre,
		// which sits 3 above the median, so the template origin is 6 lower. For example, with
		// median 70 and no rotation, the centre is at y 73 and the origin at y 67.
		BlockPos offset = new BlockPos(22, 6, 22).m_7954_(rotation);
		BlockPos templatePosition = center.m_121996_(offset);
		return Optional.of(new GenerationStub(center,
			builder -> builder.m_142679_(new FortressPiece(context.f_226625_(), templatePosition, rotation))));
	}
}
