/*
 * Decides whether a 48×21×24 ship template can sit in shallow water at a chunk's start position,
 * and returns a placement Site or empty. evaluate runs cheap rejections first: the template size,
 * the biome at sea level, ocean biome somewhere in a ring of samples, and nearness to listed
 * structure sets. It then reads hull-bottom probes from the template, tries four rotations and
 * seven sinking depths, and keeps the lowest-scoring fit. Every exit increments a named counter in
 * the shared METRICS map, so the map tallies why candidates were rejected or accepted.
 */
package dev.belnerix.argo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class ArgoTerrain {
    /**
     * Counters keyed by outcome name; the concurrent map and LongAdder let concurrent callers
     * increment without external locking.
     */
    public static final Map<String, LongAdder> METRICS = new ConcurrentHashMap<>();

    /**
     * origin is the template corner at the chosen depth and center is the chunk start at sea
     * level. low and high are the probed ground extremes, wet counts probes whose ground lies
     * below sea minus 1, and a lower score is a better fit.
     */
    public record Site(BlockPos origin, BlockPos center, Rotation rotation,
            int immersion, int low, int high, int wet, double score) {}

    /**
     * local is an x/z column in unrotated template space with y 0; bottom is the lowest template y
     * of any hull block in that column.
     */
    private record Probe(BlockPos local, int bottom) {}

    private ArgoTerrain() {}

    /**
     * computeIfAbsent creates the counter on first use, so names never need to be registered in
     * advance.
     */
    private static void count(String name) {
        METRICS.computeIfAbsent(name, unused -> new LongAdder()).increment();
    }

    /**
     * The heightmap query returns the first y above the floor, so subtracting 1 gives the y of the
     * topmost floor block itself.
     */
    private static int ground(Structure.GenerationContext context, int x, int z) {
        return context.f_226622_().m_214096_(x, z,
                Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_()) - 1;
    }

    /**
     * Biome lookups take quarter-block coordinates, hence the >> 2 shifts; a biome without a
     * registry key counts as not ocean.
     */
    private static boolean ocean(Structure.GenerationContext context, int x, int z, int y) {
        return context.f_226623_().m_203407_(x >> 2, y >> 2, z >> 2, context.f_226624_().m_224579_())
                .m_203543_().map(key -> OCEANS.contains(key.m_135782_())).orElse(false);
    }

    public static Optional<Site> evaluate(Structure.GenerationContext context, StructureTemplate template) {
        int x = context.f_226628_().m_151390_(), z = context.f_226628_().m_151393_();
        int sea = context.f_226622_().m_6337_();
        // The probe filter and the 21-block height margin below both assume exactly these
        // dimensions.
        if (!template.m_163801_().equals(new Vec3i(48, 21, 24))) {
            count("asset_size");
            return Optional.empty();
        }
        if (!context.f_226630_().test(context.f_226623_()
                .m_203407_(x >> 2, sea >> 2, z >> 2, context.f_226624_().m_224579_()))) {
            count("biome");
            return Optional.empty();
        }
        // Samples 24 points: 8 straight and diagonal directions at 24, 56 and 88 blocks. Diagonals
        // scale both axes, so the 88 diagonal lands 88 blocks off on x and on z. One ocean hit is
        // enough.
        boolean adjacent = false;
        for (int offset : new int[] {24, 56, 88})
            for (int[] d : new int[][] {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}})
                if (ocean(context, x + offset * d[0], z + offset * d[1], sea)) adjacent = true;
        if (!adjacent) {
            count("no_ocean");
            return Optional.empty();
        }
        if (nearMajor(context)) {
            count("near_structure");
            return Optional.empty();
        }
        // Fewer than 24 of the 27 sampled columns means too little hull was found to judge how the
        // ship sits.
        List<Probe> probes = probes(template);
        if (probes.size() < 24) {
            count("asset_hull");
            return Optional.empty();
        }

        Site accepted = null;
        // Candidates replace accepted only on a strictly lower score, so the first rotation tried
        // wins ties; a random start spreads those ties across rotations.
        int start = context.f_226626_().m_188503_(4);
        for (int a = 0; a < 4; a++) {
            Rotation rotation = Rotation.values()[(start + a) % 4];
            StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(rotation);
            BoundingBox box = template.m_74633_(settings, BlockPos.f_121853_);
            // Centres the rotated box on the chunk start. For example, a box spanning x 0..47 has
            // midpoint 23, giving offX = x - 23.
            int offX = x - (box.m_162395_() + box.m_162399_()) / 2;
            int offZ = z - (box.m_162398_() + box.m_162401_()) / 2;
            BlockPos base = new BlockPos(offX, 0, offZ);
            int[] ground = new int[probes.size()];
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE, wet = 0, nearby = 0;
            boolean cliff = false;
            for (int i = 0; i < probes.size(); i++) {
                BlockPos world = StructureTemplate.m_74593_(probes.get(i).local(),
                        Mirror.NONE, rotation, BlockPos.f_121853_).m_121955_(base);
                int y = ground(context, world.m_123341_(), world.m_123343_());
                ground[i] = y;
                low = Math.min(low, y);
                high = Math.max(high, y);
                // Any probe whose world surface rises more than 4 above sea level marks the
                // rotation as a cliff.
                if (context.f_226622_().m_214096_(world.m_123341_(), world.m_123343_(),
                        Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(), context.f_226624_()) > sea + 4) {
                    cliff = true;
                }
                if (y < sea - 1) {
                    wet++;
                    if (context.f_226630_().test(context.f_226623_().m_203407_(
                            world.m_123341_() >> 2, sea >> 2, world.m_123343_() >> 2,
                            context.f_226624_().m_224579_()))) nearby++;
                }
            }
            // Rejects the rotation on a cliff, a ground range over 10, ground above sea + 2, fewer
            // than two thirds of the probes wet (27 probes need 18 wet), or fewer than half the
            // probes both wet and in a biome that passes the predicate.
            if (cliff || high - low > 10 || high > sea + 2
                    || wet * 3 < probes.size() * 2 || nearby * 2 < probes.size()) continue;

            for (int immersion = 0; immersion <= 6; immersion++) {
                // Immersion 0 puts the origin 7 below sea level; each step sinks one block deeper
                // and adds 0.7 to the score.
                int originY = sea - 7 - immersion;
                int exposed = 0, smothered = 0, seated = 0, bestBottom = Integer.MAX_VALUE;
                double score = immersion * 0.7;
                // Keeps the whole 21-block-high template inside the world's height limits, with 2
                // blocks spare at the bottom.
                if (originY < context.f_226629_().m_141937_() + 2
                        || originY + 21 >= context.f_226629_().m_151558_()) continue;
                for (int i = 0; i < probes.size(); i++) {
                    // Gap between the hull's lowest block and the floor's top block: 0 means the
                    // hull rests on the floor and negative means it is buried. For example,
                    // originY 55, bottom 2 and ground 55 give 55 + 2 - 55 - 1 = 1.
                    int clearance = originY + probes.get(i).bottom() - ground[i] - 1;
                    bestBottom = Math.min(bestBottom, clearance);
                    if (clearance < 0) exposed++;
                    if (clearance < -2) smothered++;
                    if (clearance >= -1 && clearance <= 4) seated++;
                    // Distance from the ideal clearance of 1 costs little, while burial costs
                    // heavily: a clearance of -1 adds 0.24 + 2.0 = 2.24.
                    score += Math.abs(clearance - 1) * 0.12 + Math.max(0, -clearance) * 2.0;
                }
                // Rejects the depth if any probe is buried more than 2 deep, more than a quarter
                // are buried at all, fewer than 5 sit within -1..4, or even the lowest probe
                // floats more than 4 above the floor.
                if (smothered > 0 || exposed * 4 > probes.size() || seated < 5 || bestBottom > 4) continue;
                Site candidate = new Site(base.m_175288_(originY), new BlockPos(x, sea, z),
                        rotation, immersion, low, high, wet, score);
                if (accepted == null || candidate.score() < accepted.score()) accepted = candidate;
            }
        }
        if (accepted == null) count("terrain");
        else count("accepted");
        return Optional.ofNullable(accepted);
    }

    /**
     * Keeps the lowest y per column across eight hull block types, limited to x 8..41 and z 10..14
     * in unrotated template space. Each key packs x into the high 32 bits and z into the low 32
     * bits.
     */
    private static List<Probe> probes(StructureTemplate template) {
        HashMap<Long, Integer> footprint = new HashMap<>();
        StructurePlaceSettings settings = new StructurePlaceSettings();
        for (Block block : new Block[] {Blocks.f_50741_, Blocks.f_50004_, Blocks.f_50005_,
                Blocks.f_50745_, Blocks.f_50269_, Blocks.f_50373_, Blocks.f_50399_, Blocks.f_50403_}) {
            for (StructureTemplate.StructureBlockInfo info : template.m_74603_(BlockPos.f_121853_, settings, block)) {
                BlockPos p = info.f_74675_();
                if (p.m_123341_() < 8 || p.m_123341_() > 41 || p.m_123343_() < 10 || p.m_123343_() > 14) continue;
                long key = ((long) p.m_123341_() << 32) | (p.m_123343_() & 0xFFFFFFFFL);
                footprint.merge(key, p.m_123342_(), Math::min);
            }
        }
        ArrayList<Probe> out = new ArrayList<>();
        // A grid of 9 x values by 3 z values gives 27 columns; only those where a hull block was
        // found become probes.
        for (int x : new int[] {8, 12, 16, 20, 24, 28, 32, 36, 40})
            for (int z : new int[] {11, 12, 13}) {
                Integer bottom = footprint.get(((long) x << 32) | (z & 0xFFFFFFFFL));
                if (bottom != null) out.add(new Probe(new BlockPos(x, 0, z), bottom));
            }
        return out;
    }

    /**
     * Returns true when any listed random-spread set has a candidate chunk near this one in a
     * biome one of its structures accepts. The placement is asked for the chunk it yields at this
     * chunk shifted by -1, 0 or +1 spacings on each axis. Sets that are absent or use another
     * placement type are skipped.
     */
    private static boolean nearMajor(Structure.GenerationContext context) {
        Registry<StructureSet> sets = context.f_226621_().m_175515_(Registries.f_256998_);
        for (String id : List.of("minecraft:shipwrecks", "minecraft:ocean_ruins",
                "minecraft:ocean_monuments", "minecraft:villages",
                "belnerix:koronai_central_square", "belnerix:lerna_marsh",
                "belnerix:talos_fortress", "belnerix:stymphalian_lake",
                "belnerix:delphi_oracle_sanctuary")) {
            StructureSet set = sets.m_7745_(new ResourceLocation(id));
            if (set == null || !(set.f_210004_() instanceof RandomSpreadStructurePlacement spread)) continue;
            int spacing = spread.m_205003_();
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                ChunkPos other = spread.m_227008_(context.f_226627_(),
                        context.f_226628_().f_45578_ + dx * spacing,
                        context.f_226628_().f_45579_ + dz * spacing);
                // Clearance is in chunks and checked per axis, so the blocked zone is a square.
                int clearance = (id.equals("belnerix:lerna_marsh")) ? 7 : 4;
                if (Math.abs(other.f_45578_ - context.f_226628_().f_45578_) <= clearance
                        && Math.abs(other.f_45579_ - context.f_226628_().f_45579_) <= clearance) {
                    // Samples the biome one block below sea level at the other chunk's start.
                    Holder<Biome> biome = context.f_226623_().m_203407_(
                            other.m_151390_() >> 2, context.f_226622_().m_6337_() - 1 >> 2,
                            other.m_151393_() >> 2, context.f_226624_().m_224579_());
                    if (set.f_210003_().stream().anyMatch(s ->
                            s.f_210026_().m_203334_().m_226559_().m_203333_(biome))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Only these four ocean biomes count for the adjacency check.
     */
    private static final Set<ResourceLocation> OCEANS = Set.of(
            new ResourceLocation("minecraft", "ocean"),
            new ResourceLocation("minecraft", "deep_ocean"),
            new ResourceLocation("minecraft", "lukewarm_ocean"),
            new ResourceLocation("minecraft", "deep_lukewarm_ocean"));
}
