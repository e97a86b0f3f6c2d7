// Stand-in for the game's data-pack registry loading of worldgen/structure and worldgen/structure_set (RegistryDataLoader).
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

final class Worldgen {
    private Worldgen() {}

    /** Reads every structure (through its type's codec), then every structure set, into the server's registries. */
    static void load(ResourceManager resources) {
        MappedRegistry<StructureType<?>> types = BuiltInRegistries.registry(Registries.f_256938_);
        MappedRegistry<Structure> structures = BuiltInRegistries.registry(Registries.f_256944_);
        for (Map.Entry<ResourceLocation, JsonObject> e : read(resources, "worldgen/structure").entrySet()) {
            ResourceLocation typeId = new ResourceLocation(e.getValue().get("type").getAsString());
            StructureType<?> type = types.m_7745_(typeId);
            if (type == null) throw new IllegalStateException("Unknown structure type " + typeId + " in " + e.getKey());
            Structure structure = type.m_214085_().parse(JsonOps.INSTANCE, e.getValue()).result()
                    .orElseThrow(() -> new IllegalStateException("Cannot decode structure " + e.getKey()));
            structures.register(ResourceKey.m_135785_(Registries.f_256944_, e.getKey()), structure);
        }
        MappedRegistry<StructureSet> sets = BuiltInRegistries.registry(Registries.f_256998_);
        for (Map.Entry<ResourceLocation, JsonObject> e : read(resources, "worldgen/structure_set").entrySet()) {
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
            for (JsonElement s : e.getValue().getAsJsonArray("structures")) {
                JsonObject o = s.getAsJsonObject();
                ResourceKey<Structure> key = ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation(o.get("structure").getAsString()));
                // The game's codec requires a positive weight for each entry, while this stub
                // defaults a missing weight to 1 and accepts any int.
                entries.add(new StructureSet.StructureSelectionEntry(structures.m_246971_(key), o.has("weight") ? o.get("weight").getAsInt() : 1));
            }
            sets.register(ResourceKey.m_135785_(Registries.f_256998_, e.getKey()), new StructureSet(entries, placement(e.getValue().getAsJsonObject("placement"))));
        }
    }

    /**
     * Only salt and either spacing, separation and spread_type or distance, spread and count are
     * read. The game's placement codec also decodes frequency, frequency_reduction_method,
     * exclusion_zone, locate_offset and, for concentric rings, preferred_biomes, all of which this
     * stub ignores.
     */
    private static StructurePlacement placement(JsonObject p) {
        int salt = p.get("salt").getAsInt();
        return switch (p.get("type").getAsString()) {
            case "minecraft:random_spread" -> new RandomSpreadStructurePlacement(p.get("spacing").getAsInt(), p.get("separation").getAsInt(),
                    p.has("spread_type") && p.get("spread_type").getAsString().equals("triangular"), salt);
            case "minecraft:concentric_rings" -> new ConcentricRingsStructurePlacement(p.get("distance").getAsInt(), p.get("spread").getAsInt(), p.get("count").getAsInt(), salt);
            default -> throw new IllegalStateException("Unknown structure placement " + p.get("type"));
        };
    }

    /** The JSON files of a registry directory, keyed by their id (the path without the directory and ".json"). */
    private static Map<ResourceLocation, JsonObject> read(ResourceManager resources, String directory) {
        Map<ResourceLocation, JsonObject> out = new java.util.LinkedHashMap<>();
        DataPack.read(resources, directory, out::put);
        return out;
    }
}
