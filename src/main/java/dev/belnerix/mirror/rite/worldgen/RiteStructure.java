/*
 * Decides where a sanctuary may start in a chunk, by sampling the generator's noise columns
 * instead of placed blocks. The chunk is skipped outright outside the overworld, when the template
 * is missing, or near starts of certain large structure sets. Otherwise each of four rotations is
 * tried, scanning heights for a walkable mouth with open ground outward and a solid, dry, deeply
 * buried footprint behind it. Probe caches the columns it samples and throws Budget once too many
 * distinct ones are needed, which abandons the chunk.
 */
package dev.belnerix.mirror.rite.worldgen;

import com.mojang.serialization.Codec;

import dev.belnerix.mirror.rite.RiteSite;
import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public final class RiteStructure extends Structure {
    /**
     * Built from the shared structure-settings codec, with no extra fields of its own.
     */
    public static final Codec<RiteStructure> CODEC = m_226607_(RiteStructure::new);

    public RiteStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> m_213658_() {
        return RiteWorldgen.TYPE;
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        // The template check goes through the same manager that is later handed to RitePiece, so a
        // start is never produced for a missing template.
        if (!HebeWorldgen.isOverworld(context.f_226624_())
                || context.f_226625_().m_230407_(RiteWorldgen.ID).isEmpty()
                || nearLargeStart(context)) return Optional.empty();

        Probe probe = new Probe(context);
        int orientation = context.f_226626_().m_188503_(4);
        try {
            for (int attempt = 0; attempt < 4; attempt++) {
                // The & applies after the addition, so attempts walk all four rotations starting
                // from the random index. For example, a start of 2 tries 2, 3, 0, 1.
                Rotation rotation = Rotation.values()[orientation + attempt & 3];
                Direction outward = rotation.m_55954_(Direction.WEST);
                int x = context.f_226628_().m_151390_();
                int z = context.f_226628_().m_151393_();

                // Scans downward, and the first height that passes every check is returned, so the
                // highest fitting mouth wins.
                for (int y = 8; y >= -20; y--) {
                    BlockPos mouth = new BlockPos(x, y, z);
                    if (!probe.walk(mouth) || !probe.open(mouth, outward)) continue;

                    // Subtracting the rotated ENTRANCE offset places the template origin so that
                    // its entrance lands on the mouth.
                    BlockPos origin = mouth.m_121996_(RiteSite.ENTRANCE.m_7954_(rotation));
                    // Origins less than 8 above the context's m_141937_() value are rejected.
                    if (origin.m_123342_() < context.f_226629_().m_141937_() + 8) continue;
                    // The footprint test runs before the biome predicate. The predicate is sampled
                    // at coordinates shifted right by 2, which are units of 4 blocks.
                    if (!probe.enclosed(origin, rotation)
                            || !context.f_226630_().test(context.f_226623_()
                            .m_203407_(x >> 2, y >> 2, z >> 2,
                                    context.f_226624_().m_224579_()))) continue;

                    // The stub is positioned at the mouth, while the piece itself is anchored at
                    // the computed origin.
                    return Optional.of(new GenerationStub(mouth,
                            pieces -> pieces.m_142679_(new RitePiece(context.f_226625_(),
                                    origin, rotation))));
                }
            }
        } catch (Probe.Budget exhausted) {
            // Too many columns sampled: give up on this chunk.
        }
        // Reached when all four rotations and every height fail.
        return Optional.empty();
    }

    // True when a start of one of these large structures may lie within a few chunks of this one.
    private boolean nearLargeStart(GenerationContext context) {
        // Missing sets, and sets whose placement is not random-spread, are skipped rather than
        // treated as nearby.
        Registry<StructureSet> sets = context.f_226621_().m_175515_(Registries.f_256998_);
        for (String id : List.of("minecraft:ancient_cities",
                "belnerix:hephaestus_forge_chamber",
                "belnerix:orpheus_passage",
                "belnerix:sleeping_wood_court")) {
            StructureSet set = sets.m_7745_(new ResourceLocation(id));
            if (set == null || !(set.f_210004_() instanceof RandomSpreadStructurePlacement)) continue;
            RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement) set.f_210004_();
            // Checks the start chunk computed for this chunk and for the eight neighbours offset
            // by the placement's m_205003_() value along each axis.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    ChunkPos chunk = placement.m_227008_(context.f_226627_(),
                            context.f_226628_().f_45578_ + dx * placement.m_205003_(),
                            context.f_226628_().f_45579_ + dz * placement.m_205003_());
                    int chunks = chunk.f_45578_ - context.f_226628_().f_45578_;
                    // The squared chunk distance must reach radius squared to pass. For example, a
                    // start 6 chunks east and 7 south gives 36 + 49 = 85, which blocks a minecraft
                    // set (85 < 100) but not the others (85 ≥ 25).
                    int radius = id.startsWith("minecraft") ? 10 : 5;
                    if (chunks * chunks + (chunk.f_45579_ - context.f_226628_().f_45579_)
                            * (chunk.f_45579_ - context.f_226628_().f_45579_) < radius * radius) return true;
                }
        }
        return false;
    }

    // Caches noise columns and gives up once 420 distinct columns have been sampled.
    private static final class Probe {
        static final class Budget extends RuntimeException {
        }

        /**
         * Generation context whose generator, height accessor and random state are read for every
         * sample.
         */
        final GenerationContext c;
        /**
         * One cached column per x/z pair, and its size is what the budget counts.
         */
        final Map<Long, NoiseColumn> columns = new HashMap<>();

        Probe(GenerationContext c) {
            this.c = c;
        }

        BlockState at(BlockPos pos) {
            // The key takes y as 0, so every height in a column shares one cache entry.
            long key = BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_());
            NoiseColumn column = columns.get(key);
            if (column == null) {
                // Only a cache miss can throw, so positions in columns already sampled never
                // exhaust the budget.
                if (columns.size() >= 420) throw new Budget();
                column = c.f_226622_().m_214184_(pos.m_123341_(), pos.m_123343_(),
                        c.f_226629_(), c.f_226624_());
                columns.put(key, column);
            }
            // Reads the requested height out of the cached column.
            return column.m_183556_(pos.m_123342_());
        }

        boolean solid(BlockPos pos) {
            BlockState state = at(pos);
            // All three conditions must hold, so a fluid-bearing or f_50752_ block never counts as
            // solid.
            return state.m_280296_()
                    && state.m_60819_().m_76178_() && !state.m_60713_(Blocks.f_50752_);
        }

        boolean walk(BlockPos mouth) {
            // Needs a solid block below, and the mouth plus the two blocks above it must all pass
            // m_60795_.
            return solid(mouth.m_7495_()) && at(mouth).m_60795_() && at(mouth.m_7494_()).m_60795_()
                    && at(mouth.m_6630_(2)).m_60795_();
        }

        // The area in front of the mouth must hold no fluid or f_50752_ blocks and have
        // enough walkable spots, and the step just outside the mouth must be walkable.
        boolean open(BlockPos mouth, Direction outward) {
            int clear = 0;
            // That is 6 depths by 5 side offsets, giving 30 spots, each checked at six heights.
            // Side offsets move along outward.m_122427_().
            for (int depth = 0; depth <= 5; depth++)
                for (int side = -2; side <= 2; side++) {
                    BlockPos p = mouth.m_5484_(outward, depth).m_5484_(outward.m_122427_(), side);
                    for (int y = -1; y <= 4; y++) {
                        BlockState state = at(p.m_6630_(y));
                        if (!state.m_60819_().m_76178_() || state.m_60713_(Blocks.f_50752_)) return false;
                    }
                    if (walk(p)) clear++;
                }
            // At least 12 of the 30 spots (40%) must be walkable.
            return clear >= 12 && walk(mouth.m_121945_(outward));
        }

        // The footprint must lie at least 40 blocks under the surface, contain no fluid,
        // and be mostly solid, including at floor level.
        boolean enclosed(BlockPos origin, Rotation rotation) {
            int dry = 0;
            int sampled = 0;
            int floorDry = 0;
            // A 5 by 5 grid at 8-block spacing in template-local offsets, rotated with the piece,
            // gives 25 columns.
            for (int dx : new int[] {13, 21, 29, 37, 45})
                for (int dz : new int[] {3, 11, 19, 27, 35}) {
                    BlockPos column = origin.m_121955_(new BlockPos(dx, 0, dz).m_7954_(rotation));
                    int surface = c.f_226622_().m_214096_(column.m_123341_(), column.m_123343_(),
                            Heightmap.Types.OCEAN_FLOOR_WG, c.f_226629_(), c.f_226624_());
                    // Uses the OCEAN_FLOOR_WG heightmap, so any one shallow column rejects the
                    // whole footprint.
                    if (surface < origin.m_123342_() + 40) return false;
                    // Six heights per column give 150 samples in all, and a single fluid or
                    // f_50752_ sample fails immediately.
                    for (int y : new int[] {1, 8, 15, 17, 24, 33}) {
                        BlockPos p = column.m_6630_(y);
                        BlockState state = at(p);
                        if (!state.m_60819_().m_76178_() || state.m_60713_(Blocks.f_50752_)) return false;
                        if (solid(p)) dry++;
                        sampled++;
                    }
                    if (solid(column.m_6630_(14))) floorDry++;
                }
            // At least 108 of 150 samples (72%) must be solid, and at least 20 of the 25 columns
            // must be solid 14 blocks above the origin.
            return dry >= sampled * .72 && floorDry >= 20;
        }
    }
}
