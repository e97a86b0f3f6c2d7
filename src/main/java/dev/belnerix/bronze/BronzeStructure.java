/*
 * Decides where a bronze site may generate. Chunks outside the overworld, near world spawn or
 * other large structures, over a low ocean floor, or with any template missing are rejected first;
 * then rotations, corridor lengths and entrance depths are searched against sampled terrain. The
 * first candidate passing every terrain test becomes a stub that adds ten BronzePiece instances
 * and one BronzeAccess sharing a single BronzeSite. A BronzeTerrain budget overrun abandons the
 * whole search.
 */
package dev.belnerix.bronze;

import com.mojang.serialization.Codec;

import dev.belnerix.worldgen.hebe.HebeWorldgen;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public final class BronzeStructure extends Structure {
    public static final Codec<BronzeStructure> CODEC = m_226607_(BronzeStructure::new);
    public BronzeStructure(Structure.StructureSettings settings) { super(settings); }
    @Override public StructureType<?> m_213658_() { return BronzeWorldgen.TYPE; }

    @Override protected Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context) {
        if (!HebeWorldgen.isOverworld(context.f_226624_())) return Optional.empty();
        int x = context.f_226628_().m_151390_(), z = context.f_226628_().m_151393_();
        BlockPos spawn = BronzeEncounters.spawn(context.f_226624_());
        // The spawn distance is horizontal only, and a missing spawn position also rejects the
        // chunk.
        if (spawn == null || Math.hypot(x - spawn.m_123341_(), z - spawn.m_123343_()) < 920
            || nearMajor(context)) return Optional.empty();
        int ocean = context.f_226622_().m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
            context.f_226629_(), context.f_226624_());
        if (ocean < 72) return Optional.empty();
        // Every one of the ten templates must resolve, since the stub creates a piece for each
        // index.
        for (int i = 0; i < 10; i++)
            if (context.f_226625_().m_230407_(BronzeWorldgen.template(i)).isEmpty()) return Optional.empty();
        // One sampler serves every candidate below, so its column cache and its budget are shared
        // across the whole search.
        BronzeTerrain terrain = new BronzeTerrain(context);
        int start = context.f_226626_().m_188503_(4);
        try {
            for (int r = 0; r < 4; r++) {
                // Addition binds before &, so rotations run from start and wrap at 4; start 2
                // tries 2, 3, 0, 1.
                Rotation rotation = Rotation.values()[start + r & 3];
                Direction out = rotation.m_55954_(Direction.SOUTH);
                // Loop order makes shorter corridors win first, and for one length the shallowest
                // entrance, from y -8 down to -28.
                for (int span = 3; span <= 12; span++)
                    for (int entranceY = -8; entranceY >= -28; entranceY--) {
                        BlockPos mouth = new BlockPos(x, entranceY + 1, z).m_121955_(new BlockPos(0, 0, 52).m_7954_(rotation));
                        BlockPos hall = mouth.m_5484_(out, span);
                        if (!terrain.mouth(hall, out)) continue;
                        // The origin puts local (36, 5, 104) on the mouth, so the access box
                        // reaches from the far wall out toward the hall point span blocks away.
                        BlockPos origin = mouth.m_121996_(new BlockPos(36, 5, 104).m_7954_(rotation));
                        BronzeSite site = new BronzeSite(origin, rotation, span);
                        if (origin.m_123342_() < context.f_226629_().m_141937_() + 8) continue;
                        // The biome predicate is tested at quarter resolution at the entrance
                        // depth, not at the surface.
                        if (!context.f_226630_().test(context.f_226623_().m_203407_(x >> 2, entranceY >> 2,
                            z >> 2, context.f_226624_().m_224579_()))) continue;
                        if (!terrain.connection(mouth, out, span) || !terrain.enclosed(site)) continue;
                        return Optional.of(new Structure.GenerationStub(site.world(36, 5, 52), builder -> {
                            for (int i = 0; i < 10; i++)
                                builder.m_142679_(new BronzePiece(context.f_226625_(), site, i));
                            builder.m_142679_(new BronzeAccess(site));
                        }));
                    }
            }
        } catch (BronzeTerrain.Budget ignored) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * True when the stronghold check says so, or when a listed set with random-spread placement
     * has a candidate chunk within 8 chunks on both axes.
     */
    private boolean nearMajor(Structure.GenerationContext context) {
        if (BronzeEncounters.nearStronghold(context.f_226624_(), context.f_226628_().f_45578_, context.f_226628_().f_45579_))
            return true;
        Registry<StructureSet> sets = context.f_226621_().m_175515_(Registries.f_256998_);
        for (String name : List.of("belnerix:hephaestus_forge_chamber", "belnerix:koronai_central_square",
            "belnerix:sleeping_wood_court", "belnerix:orpheus_passage",
            "minecraft:ancient_cities", "minecraft:strongholds")) {
            StructureSet set = sets.m_7745_(new ResourceLocation(name));
            if (set == null || !(set.f_210004_() instanceof RandomSpreadStructurePlacement p)) continue;
            // Candidates are read at this chunk and one m_205003_ step away in each direction, so
            // a start just across a grid cell edge is still seen.
            for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
                ChunkPos q = p.m_227008_(context.f_226627_(), context.f_226628_().f_45578_ + ox * p.m_205003_(),
                    context.f_226628_().f_45579_ + oz * p.m_205003_());
                if (Math.abs(q.f_45578_ - context.f_226628_().f_45578_) <= 8
                    && Math.abs(q.f_45579_ - context.f_226628_().f_45579_) <= 8) return true;
            }
        }
        return false;
    }
}
