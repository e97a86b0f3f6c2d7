/*
 * Registers the temple, forge chamber and nearby-terrain structure types, piece types and the
 * statue processor under the belnerix namespace. It also maps each loaded server level's
 * RandomState to its dimension. Hebe has fixed entries, and every other TempleKind gets a
 * structure type and piece type named from its id in the static block. register must be given the
 * mod event bus to attach the three deferred registers, and it also hooks level load, unload and
 * server stop on the Forge bus.
 */
package dev.belnerix.worldgen.hebe;

import dev.belnerix.temple.TempleKind;
import dev.belnerix.worldgen.forge.ForgeAccessPiece;
import dev.belnerix.worldgen.forge.ForgeChamberPiece;
import dev.belnerix.worldgen.forge.ForgeChamberStructure;
import dev.belnerix.worldgen.nearby.NearbyStructures;
import dev.belnerix.worldgen.nearby.NearbyTerrainPiece;

import java.util.EnumMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class HebeWorldgen {
    public static final ResourceLocation ID =
            new ResourceLocation("belnerix", "hebe_temple");
    public static final ResourceLocation TEMPLATE =
            new ResourceLocation("belnerix", "hebe_temple_prototype");

    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.f_256938_, "belnerix");

    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.f_256786_, "belnerix");

    private static final DeferredRegister<StructureProcessorType<?>> PROCESSORS =
            DeferredRegister.create(Registries.f_256983_, "belnerix");

    public static final RegistryObject<StructureType<HebeTempleStructure>> TYPE =
            TYPES.register("hebe_temple", () -> () -> HebeTempleStructure.CODEC);

    /**
     * The kind comes from the tag itself, so a Hebe piece saved without a TempleKind entry still
     * loads as Hebe.
     */
    public static final RegistryObject<StructurePieceType> PIECE =
            PIECES.register("hebe_temple", () -> (context, tag) -> new HebeTemplePiece(context.f_226956_(), tag));

    public static final RegistryObject<StructureProcessorType<HebeTempleProcessor>> PROCESSOR =
            PROCESSORS.register("hebe_temple_parts", () -> () -> HebeTempleProcessor.CODEC);

    // Every temple kind other than Hebe gets its own structure type and piece type.
    public static final EnumMap<TempleKind, RegistryObject<StructureType<TempleStructure>>>
            TEMPLE_TYPES = new EnumMap<>(TempleKind.class);
    public static final EnumMap<TempleKind, RegistryObject<StructurePieceType>>
            TEMPLE_PIECES = new EnumMap<>(TempleKind.class);

    static {
        for (TempleKind kind : TempleKind.values()) {
            if (kind != TempleKind.HEBE) {
                TEMPLE_TYPES.put(kind, TYPES.register(
                        kind.id + "_temple", () -> () -> TempleStructure.codec(kind)));
                // Every non-Hebe kind reuses HebeTemplePiece. Its tag constructor recovers the
                // kind from the TempleKind entry, which a tag without one takes from its type, so
                // each kind gets a piece type of its own.
                TEMPLE_PIECES.put(kind, PIECES.register(kind.id + "_temple", () -> (context, tag) -> {
                    if (!tag.m_128441_("TempleKind")) tag.m_128359_("TempleKind", kind.name());
                    return new HebeTemplePiece(context.f_226956_(), tag);
                }));
            }
        }
    }

    public static final RegistryObject<StructureType<ForgeChamberStructure>>
            FORGE_TYPE = TYPES.register("hephaestus_forge_chamber",
            () -> () -> ForgeChamberStructure.CODEC);

    public static final RegistryObject<StructurePieceType> FORGE_PIECE = PIECES.register(
            "hephaestus_forge_chamber",
            () -> (context, tag) -> new ForgeChamberPiece(
                    context.f_226956_(), tag));

    public static final RegistryObject<StructurePieceType> FORGE_ACCESS =
            PIECES.register("hephaestus_forge_access",
            () -> (context, tag) -> new ForgeAccessPiece(tag));

    public static final RegistryObject<StructurePieceType> NEARBY_TERRAIN =
            PIECES.register("nearby_terrain",
            () -> (context, tag) -> new NearbyTerrainPiece(tag));

    /**
     * TEMPLE_PIECES holds only non-Hebe kinds, so Hebe must go to PIECE. Calling this before
     * registration completes fails in get.
     */
    public static StructurePieceType piece(TempleKind kind) {
        return kind == TempleKind.HEBE ? PIECE.get() : TEMPLE_PIECES.get(kind).get();
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
        PROCESSORS.register(bus);

        // Tracks which dimension each loaded level's RandomState belongs to.
        MinecraftForge.EVENT_BUS.addListener(HebeWorldgen::load);
        MinecraftForge.EVENT_BUS.addListener(HebeWorldgen::unload);
        MinecraftForge.EVENT_BUS.addListener(
                (ServerStoppedEvent event) -> DIMENSIONS.clear());
        // Plans the nearby structures around the overworld spawn once the server has started.
        MinecraftForge.EVENT_BUS.addListener(NearbyStructures::started);
        MinecraftForge.EVENT_BUS.addListener(NearbyStructures::stopped);
    }

    private static void load(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // The key is the level's RandomState, the same object a structure generation context
            // carries, so generation code can look up its dimension.
            DIMENSIONS.put(level.m_7726_().m_214994_(), level.m_46472_());
        }
    }

    /**
     * Removes the entry so the map no longer refers to an unloaded level's RandomState.
     */
    private static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            DIMENSIONS.remove(level.m_7726_().m_214994_());
        }
    }

    /**
     * Concurrent map, read by isOverworld and written by level load, level unload and server stop.
     */
    private static final ConcurrentHashMap<RandomState, ResourceKey<Level>> DIMENSIONS =
            new ConcurrentHashMap<>();

    /**
     * Returns false for any RandomState no loaded level has registered, including every lookup
     * after server stop clears the map.
     */
    public static boolean isOverworld(RandomState random) {
        return Level.f_46428_.equals(DIMENSIONS.get(random));
    }

    private HebeWorldgen() {
    }
}
