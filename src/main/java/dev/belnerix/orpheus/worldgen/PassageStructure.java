/*
 * Places an Overworld cave passage by searching near the chunk for a dry cave mouth where a
 * template of one fixed size fits. It first rejects chunks without the template or near candidate
 * positions of three major structure sets. It then tries four rotations from a random start,
 * connection lengths from 3 up to the configured maximum, and entrance heights from maxY down to
 * minY. The first position that passes every terrain probe wins. Each rejection reason is tallied
 * through PassageWorldgen.count, and a probe budget overrun abandons the chunk.
 */
package dev.belnerix.orpheus.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class PassageStructure extends Structure {
    /**
     * Each height must lie in -56..16 and the connection length in 3..7; the defaults are -30, 0
     * and 7.
     */
    public static final Codec<PassageStructure> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            m_226567_(instance),
            Codec.intRange(-56, 16).optionalFieldOf("min_entrance_y", -30).forGetter(s -> s.minY),
            Codec.intRange(-56, 16).optionalFieldOf("max_entrance_y", 0).forGetter(s -> s.maxY),
            Codec.intRange(3, 7).optionalFieldOf("max_connection_length", 7).forGetter(s -> s.connection)
    ).apply(instance, PassageStructure::new));

    private final int minY, maxY, connection;

    public PassageStructure(Structure.StructureSettings settings, int minY, int maxY, int connection) {
        super(settings);
        // The codec bounds each height on its own, so a reversed pair from data reaches this
        // check; equal values allow a single entrance height.
        if (minY > maxY) throw new IllegalArgumentException("Passage entrance height range reversed");
        this.minY = minY; this.maxY = maxY; this.connection = connection;
    }

    @Override public StructureType<?> m_213658_() { return PassageWorldgen.TYPE; }

    @Override
    protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        // Non-Overworld chunks return before the candidates counter, so that counter covers only
        // Overworld attempts.
        if (!HebeWorldgen.isOverworld(context.f_226624_())) return Optional.empty();
        PassageWorldgen.count("candidates");
        Optional<StructureTemplate> template = context.f_226625_().m_230407_(PassageWorldgen.TEMPLATE);
        // The size must be exactly 29 by 30 by 19, because the entrance offset and probes below
        // assume that shape.
        if (template.isEmpty() || !template.get().m_163801_().equals(new Vec3i(29, 30, 19))) {
            PassageWorldgen.count("missing_or_wrong_template"); return Optional.empty();
        }
        if (nearMajorCandidate(context)) { PassageWorldgen.count("major_structure_buffer"); return Optional.empty(); }
        PassageTerrain probe = new PassageTerrain(context);
        // The random start only changes which rotation is tried first; for example, first = 2
        // gives the order 2, 3, 0, 1 through the & 3 wrap.
        int first = context.f_226626_().m_188503_(4);
        try {
        for (int turn = 0; turn < 4; turn++) {
            Rotation rotation = Rotation.values()[(first + turn) & 3];
            Direction outward = rotation.m_55954_(Direction.WEST);
            // Shorter connections are tried first, and within each length, higher entrances are
            // tried first.
            for (int length = 3; length <= connection; length++) {
                int x = context.f_226628_().m_151390_(), z = context.f_226628_().m_151393_();
                BlockPos horizontal = new BlockPos(x, 0, z);
                // The mouth lies length blocks out from the chunk-derived column, in the rotated
                // outward direction.
                BlockPos mouth = horizontal.m_5484_(outward, length);
                for (int y = maxY; y >= minY; y--) {
                    BlockPos end = mouth.m_175288_(y);
                    if (!probe.openMouth(end, outward)) continue;
                    BlockPos entrance = horizontal.m_175288_(y);
                    // The template origin is placed from the entrance by the offset (0, 26, 5)
                    // rotated with the structure, so the same rotation drives both the mouth
                    // direction and the layout.
                    BlockPos origin = entrance.m_121996_(new BlockPos(0, 26, 5).m_7954_(rotation));
                    // Rejects positions whose origin would sit less than 8 blocks above the height
                    // accessor's lower bound.
                    if (origin.m_123342_() < context.f_226629_().m_141937_() + 8) { PassageWorldgen.count("bedrock_clearance"); continue; }
                    // Biome lookup uses quarter coordinates, so x = 100 samples 25; this rejection
                    // is not counted.
                    if (!context.f_226630_().test(context.f_226623_().m_203407_(x >> 2, y >> 2, z >> 2, context.f_226624_().m_224579_()))) continue;
                    // Each failed probe counts its reason and moves on to the next height rather
                    // than the next rotation.
                    if (!probe.dryConnection(entrance, outward, length)) { PassageWorldgen.count("connection_liquid"); continue; }
                    if (!probe.openArea(end)) { PassageWorldgen.count("small_or_isolated_cave"); continue; }
                    if (!probe.enclosed(origin, rotation)) { PassageWorldgen.count("enclosure_or_liquid"); continue; }
                    PassageSite site = new PassageSite(origin, rotation, length);
                    PassageWorldgen.count("accepted_starts");
                    // The stub is anchored at the entrance, and both pieces share one site, so the
                    // passage and its entrance use the same origin, rotation and length.
                    return Optional.of(new Structure.GenerationStub(entrance, b -> {
                        b.m_142679_(new PassagePiece(context.f_226625_(), site));
                        b.m_142679_(new PassageEntrancePiece(site));
                    }));
                }
            }
        }
        } catch (PassageTerrain.BudgetExceeded limit) { PassageWorldgen.count("bounded_probe_budget"); return Optional.empty(); }
        // Reached only after every rotation, length and height has been tried without a match.
        PassageWorldgen.count("no_dry_cave_entrance");
        return Optional.empty();
    }

    /**
     * Returns true when any of the three sets would place a start within its buffer of this chunk
     * on both axes. Sets that are absent or not random-spread are skipped. The 3 by 3 loop steps
     * by the set's spacing, so with spacing 32 and chunk x 100 it samples x 68, 100 and 132,
     * covering neighbouring regions.
     */
    private boolean nearMajorCandidate(Structure.GenerationContext context) {
        Registry<StructureSet> registry = context.f_226621_().m_175515_(Registries.f_256998_);
        for (String name : List.of("hephaestus_forge_chamber", "koronai_central_square", "sleeping_wood_court")) {
            StructureSet set = registry.m_7745_(new ResourceLocation("belnerix", name));
            if (set == null || !(set.f_210004_() instanceof RandomSpreadStructurePlacement spread)) continue;
            int spacing = spread.m_205003_(), buffer = name.equals("hephaestus_forge_chamber") ? 5 : 3;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                ChunkPos other = spread.m_227008_(context.f_226627_(),
                        context.f_226628_().f_45578_ + dx * spacing,
                        context.f_226628_().f_45579_ + dz * spacing);
                // The check is a square, not a distance; for example, a candidate 4 chunks away in
                // x and 3 in z is inside the forge buffer of 5 and inside the buffer of 3, while 4
                // and 4 falls only within the forge buffer.
                if (Math.abs(other.f_45578_ - context.f_226628_().f_45578_) <= buffer
                        && Math.abs(other.f_45579_ - context.f_226628_().f_45579_) <= buffer) return true;
            }
        }
        return false;
    }
}
