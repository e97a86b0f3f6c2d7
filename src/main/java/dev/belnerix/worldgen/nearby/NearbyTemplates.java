/*
 * Builds the generation stub for one named structure at the context's chunk. It derives a base
 * height from the generator and the OCEAN_FLOOR_WG height map, picks one of four rotations from
 * the context's random source, and then adds the structure's main pieces and any extra access
 * pieces by name. The main pieces' combined box must stay clear of the world's bottom and top, and
 * it sizes a terrain piece that the builder receives first, ahead of the main and extra pieces.
 * Unknown names, missing templates and IllegalArgumentException thrown while building all give an
 * empty result.
 */
package dev.belnerix.worldgen.nearby;

import dev.belnerix.bronze.BronzeAccess;
import dev.belnerix.bronze.BronzePiece;
import dev.belnerix.bronze.BronzeSite;
import dev.belnerix.delphi.worldgen.DelphiPiece;
import dev.belnerix.fortress.FortressPiece;
import dev.belnerix.koronai.KoronaiPiece;
import dev.belnerix.koronai.KoronaiWorldgen;
import dev.belnerix.lerna.LernaLayout;
import dev.belnerix.lerna.LernaPiece;
import dev.belnerix.lerna.LernaShorePiece;
import dev.belnerix.orpheus.worldgen.PassageEntrancePiece;
import dev.belnerix.orpheus.worldgen.PassagePiece;
import dev.belnerix.orpheus.worldgen.PassageSite;
import dev.belnerix.sleepingwood.SleepingWoodPiece;
import dev.belnerix.stymphalus.worldgen.LakeStructure;
import dev.belnerix.temple.TempleKind;
import dev.belnerix.worldgen.forge.ForgeAccessPiece;
import dev.belnerix.worldgen.forge.ForgeChamberPiece;
import dev.belnerix.worldgen.hebe.HebeTemplePiece;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public final class NearbyTemplates {
    public static Optional<Structure.GenerationStub> create(final String name, final Structure.GenerationContext ctx) {
        // The lake builds its own stub and skips the height and rotation logic below.
        if (name.equals("stymphalian_lake")) return LakeStructure.stub(ctx);
        int x = ctx.f_226628_().m_151390_(), z = ctx.f_226628_().m_151393_();
        int floor = ctx.f_226622_().m_6337_();
        int sampled = ctx.f_226622_().m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, ctx.f_226629_(), ctx.f_226624_()) - 1;
        // One block above the ground, but never lower than one block above sea level.
        int y = Math.max(floor + 1, sampled + 1);
        Rotation rotation = Rotation.values()[ctx.f_226626_().m_188503_(4)];
        var manager = ctx.f_226625_();
        ArrayList<StructurePiece> major = new ArrayList<>(), extra = new ArrayList<>();
        BlockPos origin = new BlockPos(x, y, z), profile = origin;
        int terrainMode = 0;
        try {
            if (name.endsWith("_temple")) {
                // Strips the 7-character "_temple" suffix and upper-cases the rest, so
                // "artemis_temple" becomes ARTEMIS; a name with no matching constant makes valueOf
                // throw IllegalArgumentException, which the catch turns into an empty result.
                TempleKind kind = TempleKind.valueOf(name.substring(0, name.length() - 7).toUpperCase(Locale.ROOT));
                var template = manager.m_230407_(new ResourceLocation(kind.structure));
                if (template.isEmpty()) return Optional.empty();
                var size = template.get().m_163801_();
                BlockPos offset = new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2).m_7954_(rotation);
                major.add(new HebeTemplePiece(manager, origin.m_121996_(offset), rotation, kind));
            } else switch (name) {
                case "delphi_oracle_sanctuary" -> {
                    BlockPos base = origin.m_121996_(new BlockPos(21, 0, 19).m_7954_(rotation));
                    profile = base; terrainMode = 1;
                    major.add(new DelphiPiece(manager, base, rotation));
                }
                case "lerna_marsh" -> {
                    // The marsh sits just below sea level, or on the ground where that is higher.
                    origin = new BlockPos(x, Math.max(floor - 1, sampled + 1), z);
                    for (int i = 0; i < LernaLayout.MODULES.size(); i++) major.add(new LernaPiece(manager, origin, i));
                    extra.add(new LernaShorePiece(origin));
                }
                case "sleeping_wood_court" -> {
                    for (int i = 0; i < SleepingWoodPiece.MODULES.size(); i++) major.add(new SleepingWoodPiece(manager, origin, rotation, i));
                }
                case "koronai_central_square" -> {
                    var template = manager.m_230407_(KoronaiWorldgen.TEMPLATE);
                    if (template.isEmpty()) return Optional.empty();
                    var size = template.get().m_163801_();
                    major.add(new KoronaiPiece(manager, origin.m_121996_(new BlockPos(size.m_123341_() / 2, 5, size.m_123343_() / 2).m_7954_(rotation)), rotation));
                }
                case "talos_fortress" -> {
                    major.add(new FortressPiece(manager, origin.m_121996_(new BlockPos(22, 3, 22).m_7954_(rotation)), rotation));
                }
                case "bronze_prison" -> {
                    // Example with world bottom −64: sampled 70 gives max(−50, −8) = −8; sampled
                    // 20 gives −32; sampled −40 gives max(−50, −92) = −50, the floor of the range.
                    int bottom = Math.max(ctx.f_226629_().m_141937_() + 14, Math.min(-8, sampled - 52));
                    BlockPos base = new BlockPos(x, bottom - 5, z).m_121996_(new BlockPos(36, 0, 52).m_7954_(rotation));
                    BronzeSite site = new BronzeSite(base, rotation, 8);
                    for (int i = 0; i < 10; i++) major.add(new BronzePiece(manager, site, i));
                    extra.add(new BronzeAccess(site));
                    BlockPos tunnel = site.world(36, 5, 105); Direction o = rotation.m_55954_(Direction.SOUTH);
                    // The access tunnel's upper end is clamped by top at the point 7 blocks along
                    // the facing from its start.
                    extra.add(new ForgeAccessPiece(tunnel, o, 7, top(ctx, tunnel.m_5484_(o, 7))));
                    // Mode 2 is shared by the three underground structures; Delphi uses 1 and
                    // everything else 0.
                    origin = site.center(); terrainMode = 2;
                }
                case "hephaestus_forge_chamber" -> {
                    BlockPos base = new BlockPos(x, -40, z).m_121996_(new BlockPos(23, 11, 19).m_7954_(rotation));
                    major.add(new ForgeChamberPiece(manager, base, rotation, false));
                    major.add(new ForgeChamberPiece(manager, base.m_121955_(new BlockPos(-13, 0, 14).m_7954_(rotation)), rotation, true));
                    BlockPos tunnel = base.m_121955_(new BlockPos(-14, 5, 19).m_7954_(rotation)); Direction o = rotation.m_55954_(Direction.WEST);
                    extra.add(new ForgeAccessPiece(tunnel, o, 7, top(ctx, tunnel.m_5484_(o, 7))));
                    origin = new BlockPos(x, -40, z); terrainMode = 2;
                }
                case "orpheus_passage" -> {
                    // Example with world bottom −64: sampled 64 gives −10; sampled −30 gives
                    // max(−29, −42) = −29.
                    int bottom = Math.max(ctx.f_226629_().m_141937_() + 35, Math.min(-10, sampled - 12));
                    BlockPos base = new BlockPos(x, bottom, z).m_121996_(new BlockPos(0, 26, 5).m_7954_(rotation));
                    PassageSite site = new PassageSite(base, rotation, 7);
                    major.add(new PassagePiece(manager, site)); extra.add(new PassageEntrancePiece(site));
                    Direction o = rotation.m_55954_(Direction.WEST); BlockPos tunnel = site.entrance().m_121945_(o);
                    extra.add(new ForgeAccessPiece(tunnel, o, 6, top(ctx, tunnel.m_5484_(o, 6))));
                    origin = site.entrance(); terrainMode = 2;
                }
                default -> { return Optional.empty(); }
            }
            if (major.isEmpty()) return Optional.empty();
            // orElseThrow cannot fail here because the empty case has just returned.
            BoundingBox footprint = BoundingBox.m_162388_(major.stream().map(StructurePiece::m_73547_).toList()).orElseThrow();
            // Rejects a footprint whose low edge is within four blocks of the world's minimum
            // height or whose high edge comes within three blocks of its maximum.
            if (footprint.m_162396_() < ctx.f_226629_().m_141937_() + 4 || footprint.m_162400_() + 3 >= ctx.f_226629_().m_151558_()) return Optional.empty();
            NearbyTerrainPiece terrain = new NearbyTerrainPiece(footprint, terrainMode, ctx.f_226629_().m_141937_(), profile, rotation);
            BlockPos generationPosition = origin;
            return Optional.of(new Structure.GenerationStub(generationPosition, builder -> {
                // Order matters: the terrain piece is added first, then the main pieces, then the
                // extras.
                builder.m_142679_(terrain); major.forEach(builder::m_142679_); extra.forEach(builder::m_142679_);
            }));
        } catch (IllegalArgumentException invalidHeight) {
            return Optional.empty();
        }
    }

    private static int top(final Structure.GenerationContext ctx, final BlockPos p) {
        // Example with floor 63 and a maximum height of 320: surface 40 gives 64, surface 330
        // gives 316.
        return Math.min(ctx.f_226629_().m_151558_() - 4, Math.max(ctx.f_226622_().m_6337_() + 1,
                ctx.f_226622_().m_214096_(p.m_123341_(), p.m_123343_(), Heightmap.Types.WORLD_SURFACE_WG, ctx.f_226629_(), ctx.f_226624_())));
    }

    private NearbyTemplates() {}
}
