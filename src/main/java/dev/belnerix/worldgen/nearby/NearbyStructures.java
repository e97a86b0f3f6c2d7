/*
 * Picks one fixed chunk, the anchor, for each named structure around the overworld spawn and
 * steers structure generation toward those chunks. A Plan is built per world from its generator,
 * RandomState, seed and spawn, and is registered twice: in PLANS under its RandomState, and in
 * BINDINGS under each named structure's random-spread placement. candidate, reserved and fallback
 * look a Plan up from those maps and compare the chunk being generated with the anchor. Anchors
 * are chosen lazily on first request and, for a bound ServerLevel, written to Data so a reload
 * reuses them. The stopped handler empties both maps.
 */
package dev.belnerix.worldgen.nearby;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

public final class NearbyStructures {
    public static final List<String> NAMES = List.of(
            "delphi_oracle_sanctuary", "lerna_marsh", "achilles_temple", "artemis_temple",
            "ares_temple", "hebe_temple", "koronai_central_square", "sleeping_wood_court",
            "talos_fortress", "bronze_prison", "hephaestus_forge_chamber", "orpheus_passage",
            "stymphalian_lake"
    );
    public static final int PREFERRED_RADIUS = 5_000;
    public static final int MAX_RADIUS = 8_000;
    /**
     * PLANS lets fallback find a plan from the generation context's RandomState alone; BINDINGS
     * maps a placement back to the plan and the structure name it was registered for.
     */
    private static final Map<RandomState, Plan> PLANS = new ConcurrentHashMap<>();
    private static final Map<StructurePlacement, Binding> BINDINGS = new ConcurrentHashMap<>();

    public static ResourceLocation id(String name) { return new ResourceLocation("belnerix", name); }
    /**
     * Only ids in the belnerix namespace whose path is in NAMES count; null gives false.
     */
    public static boolean ours(ResourceLocation id) { return id != null && id.m_135827_().equals("belnerix")
            && NAMES.contains(id.m_135815_()); }

    /**
     * Per-level saved record of the spawn used for planning and of each anchor chosen so far, so
     * anchors survive restarts.
     */
    public static final class Data extends SavedData {
        BlockPos spawn;
        final Map<String, ChunkPos> anchors = new HashMap<>();

        static Data load(final CompoundTag t) {
            Data d = new Data();
            if (t.m_128441_("Spawn")) d.spawn = BlockPos.m_122022_(t.m_128454_("Spawn"));
            var a = t.m_128469_("Anchors");
            // Keys not in NAMES are dropped, so stale entries for removed structures are not
            // loaded.
            for (String k : a.m_128431_()) if (NAMES.contains(k)) d.anchors.put(k, new ChunkPos(a.m_128454_(k)));
            return d;
        }

        @Override public CompoundTag m_7176_(final CompoundTag t) {
            if (spawn != null) t.m_128356_("Spawn", spawn.m_121878_());
            CompoundTag a = new CompoundTag();
            anchors.forEach((k, v) -> a.m_128356_(k, v.m_45588_()));
            t.m_128365_("Anchors", a);
            return t;
        }
    }

    public static final class Plan {
        public final BlockPos spawn;
        public final long seed;
        final RegistryAccess registry;
        final ChunkGenerator generator;
        final RandomState random;
        final LevelHeightAccessor height;
        /**
         * Concurrent because anchor may be asked for from several generation threads at once.
         */
        final Map<String, ChunkPos> anchors = new ConcurrentHashMap<>();
        final BiConsumer<String, ChunkPos> save;

        Plan(final RegistryAccess registry, final ChunkGenerator generator, final RandomState random, final long seed,
             final BlockPos spawn, final LevelHeightAccessor height, final BiConsumer<String, ChunkPos> save) {
            this.registry = registry; this.generator = generator; this.random = random; this.seed = seed;
            this.spawn = spawn.m_7949_(); this.height = height; this.save = save;
        }

        /**
         * computeIfAbsent makes choose and save run at most once per name; later calls, and names
         * preloaded from Data, return the stored chunk without recomputing.
         */
        public ChunkPos anchor(final String name) { return anchors.computeIfAbsent(name, n -> {
            ChunkPos p = choose(n); save.accept(n, p); return p;
        }); }

        private ChunkPos choose(final String name) {
            int index = NAMES.indexOf(name);
            // Multiplication binds before XOR, so each name gets seed XOR (constant × (index +
            // 1)); a name missing from NAMES has index -1, which zeroes the product and seeds with
            // the world seed itself.
            Random rng = new Random(seed ^ 0x9E3779B97F4A7C15L * (index + 1));
            // This base angle is the same for every name, so with 13 names the sites fan out about
            // 0.483 rad apart, each jittered by at most ±0.1 rad.
            double base = new Random(seed ^ 0x62074a33L).nextDouble() * Math.PI * 2.0;
            ChunkPos best = null; double bestScore = Double.NEGATIVE_INFINITY;
            // A near ring first, then a farther ring; each sample is scored by dryness, flatness,
            // biome fit and distance from spawn.
            for (int ring = 0; ring < 2; ring++) for (int attempt = 0; attempt < 24; attempt++) {
                double angle = base + index * Math.PI * 2.0 / NAMES.size() + (rng.nextDouble() - .5) * .2;
                // Ring 0 draws a radius of 1,600 to 4,599 blocks; ring 1 draws 5,100 to 7,399.
                int radius = ring == 0 ? 1_600 + rng.nextInt(3_000) : 5_100 + rng.nextInt(2_300);
                ChunkPos p = new ChunkPos(new BlockPos(spawn.m_123341_() + (int) Math.round(Math.cos(angle) * radius),
                        0, spawn.m_123343_() + (int) Math.round(Math.sin(angle) * radius)));
                int x = p.m_151390_(), z = p.m_151393_();
                // Five height samples, the centre plus four points 32 blocks off on both axes,
                // give the lowest and highest ground used for the dryness and flatness tests.
                int floor = ground(x, z); int min = floor, max = floor;
                for (int[] d : new int[][]{{-32,-32},{32,-32},{-32,32},{32,32}}) {
                    int y = ground(x + d[0], z + d[1]); min = Math.min(min, y); max = Math.max(max, y);
                }
                boolean dry = min >= generator.m_6337_();
                var biome = generator.m_62218_().m_203407_(x >> 2, floor >> 2, z >> 2, random.m_224579_());
                var structure = registry.m_175515_(Registries.f_256944_).m_7745_(id(name));
                boolean fit = structure != null && structure.m_226559_().m_203333_(biome);
                // Example: dry, fitting biome, height spread 4, radius 3,000 on ring 0 gives
                // 10,000 + 1,200 − 400 − 120 = 10,680. The spread penalty is capped at 200 × 100 =
                // 20,000.
                double score = (dry ? 10_000 : 0) + (fit ? 1_200 : 0) - Math.min(200, max - min) * 100
                        - radius * .04 - (ring == 1 ? 2_000 : 0);
                if (best == null || score > bestScore) { best = p; bestScore = score; }
                // A dry, flat site is taken at once if the biome fits, or after 15 tries regardless.
                if (dry && max - min <= 6 && (fit || attempt >= 15)) return p;
                // Once the near ring is done, settle for its best site if that one was dry.
                if (attempt == 23 && ring == 0 && bestScore > 8_000) return best;
            }
            // Reached only after all 48 samples; the highest-scoring site is returned even if it
            // is wet or steep.
            return best;
        }

        int ground(final int x, final int z) {
            return generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, height, random) - 1;
        }
    }

    public static Plan bind(final RegistryAccess registry, final ChunkGenerator generator,
                            final RandomState random, final long seed, final BlockPos spawn,
                            final LevelHeightAccessor height) {
        // The no-op save means anchors chosen through this overload are kept only in memory.
        return bind(registry, generator, random, seed, spawn, height, (a, b) -> {});
    }

    private static Plan bind(final RegistryAccess registry, final ChunkGenerator generator,
                             final RandomState random, final long seed, final BlockPos spawn,
                             final LevelHeightAccessor height, final BiConsumer<String, ChunkPos> save) {
        Plan plan = new Plan(registry, generator, random, seed, spawn, height, save);
        // A later bind with the same RandomState replaces the earlier plan.
        PLANS.put(random, plan);
        var sets = registry.m_175515_(Registries.f_256998_);
        for (String name : NAMES) {
            var set = sets.m_7745_(id(name));
            // Only names whose structure set uses random-spread placement get a binding; the rest
            // can be reached only through fallback.
            if (set != null && set.f_210004_() instanceof RandomSpreadStructurePlacement p) BINDINGS.put(p, new Binding(plan, name));
        }
        return plan;
    }

    public static void started(final ServerStartedEvent event) { bind(event.getServer().m_129783_()); }

    public static void bind(final ServerLevel level) {
        // Every dimension except the one compared here is ignored.
        if (!level.m_46472_().equals(Level.f_46428_)) return;
        Data data = level.m_8895_().m_164861_(Data::load, Data::new, "belnerix_nearby_structures");
        // The spawn is captured once and stored; later binds reuse it, so a moved spawn does not
        // shift existing anchors.
        if (data.spawn == null) { data.spawn = level.m_220360_().m_7949_(); data.m_77762_(); }
        Plan plan = bind(level.m_9598_(), level.m_7726_().m_8481_(), level.m_7726_().m_214994_(),
                level.m_7328_(), data.spawn, level, (name, pos) -> level.m_7654_().execute(() -> {
                    data.anchors.put(name, pos); data.m_77762_();
                }));
        // Saved anchors are copied in so anchor returns them without calling choose.
        plan.anchors.putAll(data.anchors);
    }

    public static void stopped(final ServerStoppedEvent event) {
        // Clearing both maps keeps plans from one server run out of the next.
        PLANS.clear(); BINDINGS.clear();
    }

    public static ChunkPos candidate(final RandomSpreadStructurePlacement placement, final long seed,
                                     final int x, final int z, final ChunkPos ordinary) {
        Binding b = BINDINGS.get(placement);
        // A different seed means the placement is being evaluated for another world, so the
        // ordinary result is kept.
        if (b == null || b.plan.seed != seed) return ordinary;
        ChunkPos p = b.plan.anchor(b.name);
        // floorDiv groups coordinates into cells of the placement's m_205003_ value, negatives
        // included: with 32, x = -1 and anchor x = -20 both give -1, so the anchor replaces the
        // ordinary candidate for that whole cell.
        return Math.floorDiv(x, placement.m_205003_()) == Math.floorDiv(p.f_45578_, placement.m_205003_())
                && Math.floorDiv(z, placement.m_205003_()) == Math.floorDiv(p.f_45579_, placement.m_205003_())
                ? p : ordinary;
    }

    public static boolean reserved(final StructurePlacement placement, final ChunkGeneratorStructureState state,
                                   final int x, final int z) {
        Binding b = BINDINGS.get(placement);
        // The plan's RandomState is compared by reference, so only the exact world state the plan
        // was built for matches.
        if (b == null || b.plan.random != state.m_255046_()) return false;
        ChunkPos p = b.plan.anchor(b.name); return p.f_45578_ == x && p.f_45579_ == z;
    }

    public static Optional<Structure.GenerationStub> fallback(final Structure structure, final Structure.GenerationContext ctx) {
        Plan plan = PLANS.get(ctx.f_226624_());
        if (plan == null) return Optional.empty();
        ResourceLocation key = ctx.f_226621_().m_175515_(Registries.f_256944_).m_7981_(structure);
        if (!ours(key)) return Optional.empty();
        // Only the anchor chunk produces a stub; every other chunk gets none from this path.
        if (!plan.anchor(key.m_135815_()).equals(ctx.f_226628_())) return Optional.empty();
        return NearbyTemplates.create(key.m_135815_(), ctx);
    }

    private record Binding(Plan plan, String name) {}
    private NearbyStructures() {}
}
